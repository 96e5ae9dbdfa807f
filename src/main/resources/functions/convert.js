/* The forms' copy of the conversion functions (ConvertFunctions); dates are Date objects. */
function pwMap(array, convert) {
	return array == null ? null : array.map(convert);
}

function toString(value) {
	if (value == null) {
		return null;
	}
	return value instanceof Date ? pwFormatDate(value, value.getHours() + value.getMinutes() + value.getSeconds() > 0) : String(value);
}

function toStringArray(array) {
	return pwMap(array, toString);
}

function toBoolean(value) {
	if (typeof value === "string") {
		return value.toLowerCase() === "true";
	}
	return value != null && value !== 0;
}

function toBooleanArray(array) {
	return pwMap(array, toBoolean);
}

function toInteger(value) {
	if (value == null) {
		return null;
	}
	if (typeof value === "boolean") {
		return value ? 1 : 0;
	}
	if (typeof value === "string") {
		if (!/^[+-]?\d+$/.test(value)) {
			throw new Error("For input string: \"" + value + "\"");
		}
		return parseInt(value, 10);
	}
	return Math.sign(value) * Math.round(Math.abs(value));
}

function toIntegerArray(array) {
	return pwMap(array, toInteger);
}

function toFloat(value) {
	if (value == null) {
		return null;
	}
	if (typeof value === "boolean") {
		return value ? 1.0 : 0.0;
	}
	var number = Number(value);
	if (isNaN(number)) {
		throw new Error("For input string: \"" + value + "\"");
	}
	return number;
}

function toFloatArray(array) {
	return pwMap(array, toFloat);
}

function pwParseDate(value, withTime) {
	var match = /^(\d{4})[-.](\d{1,2})[-.](\d{1,2})(?:[ T](\d{1,2}):(\d{1,2}):(\d{1,2}))?/.exec(value)
			|| /^(\d{1,2})[-.](\d{1,2})[-.](\d{4})(?:[ T](\d{1,2}):(\d{1,2}):(\d{1,2}))?/.exec(value);
	if (!match) {
		throw new Error("Given string cannot be converted to " + (withTime ? "datetime" : "date") + ": " + value);
	}
	var yearFirst = match[1].length === 4;
	var year = Number(yearFirst ? match[1] : match[3]);
	var day = Number(yearFirst ? match[3] : match[1]);
	return withTime && match[4] != null ? new Date(year, match[2] - 1, day, match[4], match[5], match[6]) : new Date(year, match[2] - 1, day);
}

function toDate(value) {
	return value == null || value === "" ? null : pwParseDate(value, false);
}

function toDateTime(value) {
	return value == null || value === "" ? null : pwParseDate(value, true);
}

function toDateArray(array) {
	return pwMap(array, toDate);
}

function toDateTimeArray(array) {
	return pwMap(array, toDateTime);
}
