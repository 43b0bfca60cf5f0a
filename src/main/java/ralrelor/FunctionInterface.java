package ralrelor;

/**
 * Something whose type is a function, such as a function expression or a function type.
 */
interface FunctionInterface {
	/**
	 * The function type of this.
	 */
	FunctionType function();
}
