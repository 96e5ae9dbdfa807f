/* The forms' copy of the conditional function (ConditionalFunctions): null when any argument is null. */
function ifFn(condition, trueParam, falseParam) {
	if (condition == null || trueParam == null || falseParam == null) {
		return null;
	}
	return condition ? trueParam : falseParam;
}
