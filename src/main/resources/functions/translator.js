/*
 * The forms' copy of the translator functions (TranslatorFunctions). The browser holds no
 * translations: as the server does when it finds none, the text is given back as it is.
 */
function translate(text) {
	return text;
}
