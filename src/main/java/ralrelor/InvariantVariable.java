package ralrelor;

/**
 * A fake variable is used to represent the invariant value... it is a boolean variable.
 */
class InvariantVariable extends Variable  {
	
	InvariantVariable () {
		// The canonical value must be set before the canonical version is taken as this variable's
		// type.
		BooleanType.PURE.makeCannonical(BooleanConstant.TRUE_CONSTANT);
		setType(BooleanType.PURE.cannonicalVersion());
	}
	
}
