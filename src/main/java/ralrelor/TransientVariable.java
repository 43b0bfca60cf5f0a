package ralrelor;

class TransientVariable extends Variable {
	private final TypeExpression typeExpression;
	private static int transientVariableCounter;
	
	static void initialize() {
		 transientVariableCounter =0;
	}
	static TransientVariable newOne(String name, TypeExpression t) throws ZException {
		TransientVariable v = new TransientVariable(t);
		// The name is bound first so later parsing resolves it to this variable. The identifier is
		// then cleared so that output assigns a generated one.
		Parser.setMeaning(name, v);
		v.clearIdentifier();
		return v;
	}
	static TransientVariable newOne(TypeExpression t) {
		return new TransientVariable(t);
	}
	Predicate membershipTest() {
		// Can only test membership if expression examining is a simple collection of
		// values
		// In software need to create membership function
		if (typeExpression.values() == null) {
			// Null means membership cannot be expressed, because the type has no simple list of
			// values; callers must handle it.
			return null;
		}
		// To be imtegrated into EXAMINATION or type conversion parse as well and tidy up
		// do we need to take this off the symtbols table?
		return Predicate.isAMemberOf(this, typeExpression.values());
	}

	private TransientVariable(TypeExpression t) {
		super();
		setType(t.type());
		typeExpression = t;
	}

	void outputUseAsSAL() throws SALException {
		if (!hasIdentifier()) {
			// The counter is incremented before use, so numbering starts at 1 after each
			// initialize. A variable is numbered only once, at its first output.
			transientVariableCounter ++;
			// need to set to identifier otherwise know nothing about this variable
			setArtificialIdentifier("q", transientVariableCounter);
			
		}
		Generator.outputSAL(identifier());
		
	}
}
