package ralrelor;

/**
 * An expression or constant whose type is a sequence. Sequence types themselves do not
 * implement it.
 */
interface SequenceInterface {
	/**
	 * The sequence type of this.
	 */
	SequenceType sequence();

	/**
	 * The type of the elements of the sequence.
	 */
	Type elementType();
}
