/* The forms' copy of the string functions (StringFunctions); dates are Date objects or text. */
function pwString(text) {
	return text != null ? String(text) : "";
}

function pwPad(number) {
	return (number < 10 ? "0" : "") + number;
}

function pwFormatDate(value, withTime) {
	if (!(value instanceof Date)) {
		return String(value);
	}
	var date = value.getFullYear() + "-" + pwPad(value.getMonth() + 1) + "-" + pwPad(value.getDate());
	return withTime ? date + " " + pwPad(value.getHours()) + ":" + pwPad(value.getMinutes()) + ":" + pwPad(value.getSeconds()) : date;
}

function concat(strings) {
	return join(strings, "");
}

function join(values, separator) {
	return values.map(function (value) {
		return value == null ? "" : value instanceof Date ? pwFormatDate(value, value.getHours() + value.getMinutes() + value.getSeconds() > 0) : String(value);
	}).join(separator == null ? "," : separator);
}

function capitalize(text) {
	var t = pwString(text);
	return t.charAt(0).toUpperCase() + t.substring(1);
}

function lowerCase(text) {
	return pwString(text).toLowerCase();
}

function upperCase(text) {
	return pwString(text).toUpperCase();
}

function substring(text, start, length) {
	var t = pwString(text);
	if (start < 0 || start > t.length) {
		throw new RangeError("begin " + start + ", length " + t.length);
	}
	return length == null ? t.substring(start) : t.substring(start, Math.min(start + length, t.length));
}

function substringLast(s, nChars) {
	var t = pwString(s);
	return t.length >= nChars ? t.substring(t.length - nChars) : t;
}

function matchesRegexp(text, regexp) {
	return new RegExp("^(?:" + pwString(regexp) + ")$").test(pwString(text));
}

function replace(text, pattern, replacement) {
	if (pattern == null || pattern === "") {
		return text;
	}
	return pwString(text).split(pattern).join(pwString(replacement));
}

function replaceRegexp(text, regex, replacement) {
	if (regex == null || regex === "") {
		return text;
	}
	return pwString(text).replace(new RegExp(regex, "g"), function () {
		return replacement;
	});
}

function trim(text) {
	return pwString(text).trim();
}

function emptyString() {
	return "";
}

function format(value, decimalLen, decimalSeparator, thousandSeparator) {
	var digits = decimalLen > 0 ? decimalLen : 0;
	var factor = Math.pow(10, digits);
	var rounded = (Math.sign(value) * Math.round(Math.abs(value) * factor) / factor).toFixed(digits);
	var parts = rounded.split(".");
	if (thousandSeparator) {
		parts[0] = parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, thousandSeparator.charAt(0));
	}
	return parts.length > 1 ? parts[0] + decimalSeparator.charAt(0) + parts[1] : parts[0];
}

function formatText(schema, parameters, customRegex) {
	var placeholder = new RegExp(customRegex == null ? "#" : customRegex);
	parameters.forEach(function (parameter) {
		parameter.split("").forEach(function (c) {
			schema = schema.replace(placeholder, function () {
				return c;
			});
		});
	});
	return schema;
}

function split(text, regex) {
	var parts = pwString(text).split(new RegExp(pwString(regex)));
	while (parts.length > 1 && parts[parts.length - 1] === "") {
		parts.pop();
	}
	return parts;
}

function indexOf(text, searchText, start) {
	return pwString(text).indexOf(pwString(searchText), start == null ? 0 : start);
}

function lastIndexOf(text, searchText, start) {
	var t = pwString(text);
	return t.lastIndexOf(pwString(searchText), start == null ? t.length : start);
}

function newLine() {
	return "\r\n";
}
