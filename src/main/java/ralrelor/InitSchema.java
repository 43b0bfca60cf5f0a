package ralrelor;

/**
 * A named schema, containing a type 'State_0'.  An 'Init' schema is cannonical, in that it is
 * used to instantiated the global variables... these global variables have types taken from
 * the transition variables State_0.
 * 
 * For the purpose of neatness, this class does not do any of the instantiation of global
 * variables.
 */
class InitSchema extends Schema {

	// -- Parsing ----------------------------------------------------------------------------------
	
	static InitSchema parseDeclaration(String called, Token terminator) throws ZException {
	    InitSchema i = new InitSchema();
		// The schema is registered under its name before its body is parsed.
		allSchemaNamesNowIncludes(i, called);
		Parser.nextTokenMustBe(Token.SCHEMANAME);
		// The state schema's variables are in scope only while the Init predicate is parsed.
		StateSchema state = StateSchema.parseInvocation();
		i.parsePredicateUpto(terminator);
		state.makeVariablesOutOfScope();
		return i;
	}
	
	// -- Initialization ---------------------------------------------------------------------------
    
    private InitSchema() {
    
    }

	// -- Conversion -------------------------------------------------------------------------------
	
	/**
	 * For Init schemas, we add the transition vaiables to the SAL output.  They are the
	 * implicit parameters of this schema...
	 */
	@Override void convertTo(SAL sal) throws ConvertionException {
	    convertNameToSAL();
	    // With no predicate at all, neither the predicate nor the transition variables are added
	    // to the initialization.
	    if (hasNoPredicate()) return;
	    // A true predicate adds nothing, but the transition variables are still included.
	    if ( !predicateIsTrue()) {
			convertPredicateTo(sal);
			sal.initializationMustIncludePredicate(schemaPredicate());
	    }
		sal.initializationMustIncludeVariables(transitionVariables());
	}
	
	// -- Output -----------------------------------------------------------------------------------
	
	@Override void outputDefinitionAsSAL() throws SALException {
		// Init schemas are emitted through the SAL initialization, never as a definition.
		assert false;
	}
    
}
