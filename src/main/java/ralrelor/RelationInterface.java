package ralrelor;

/**
 * Something whose type is a relation, such as a relation expression or a relation type.
 */
interface RelationInterface {
	/**
	 * The relation type of this.
	 */
	RelationType relation();

	/**
	 * The type of the pairs in the relation.
	 */
	PairType memberPair();

	/**
	 * The left (domain) type.
	 */
	Type left();

	/**
	 * The right (range) type.
	 */
	Type right();
}
