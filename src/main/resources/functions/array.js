/* The forms' copy of the array functions (ArrayFunctions); they use the string functions' formatText and format. */
function item(index, array) {
	if (index < 0 || index >= array.length) {
		throw new RangeError("Index " + index + " out of bounds for length " + array.length);
	}
	return array[index];
}

function length(value) {
	return value == null ? 0 : value.length;
}

function formatTextArray(schema, parameters, customRegex) {
	for (var index = 0; index < schema.length; index++) {
		schema[index] = formatText(schema[index], parameters, customRegex);
	}
	return schema;
}

function formatArray(value, decimalLen, decimalSeparator, thousandSeparator) {
	return value.map(function (number) {
		return format(number, decimalLen, decimalSeparator, thousandSeparator);
	});
}
