package ralrelor;

/**
 * Something whose type is a set, such as a set expression, a set constant or a set type.
 */
interface SetInterface {
	/**
	 * The set type of this.
	 */
	SetType set();

	/**
	 * The type of the elements of the set.
	 */
	Type memberType();
}
