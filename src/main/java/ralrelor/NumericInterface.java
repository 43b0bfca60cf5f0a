package ralrelor;

/**
 * Something with a numeric range, such as a number type or a numeric constant.
 */
interface NumericInterface {
	NumberType number();

	/**
	 * Bounds are inclusive, and a constant is its own lower and upper bound.
	 */
	NumericConstant lowerBound();

	NumericConstant upperBound();

	int lowestInteger();

	int highestInteger();
}
