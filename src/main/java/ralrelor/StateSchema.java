package ralrelor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** represents a Z schema which contains only declarations of state variables */
class StateSchema extends Schema {

    private enum ChangeScopeTo {ALLIN, ALLOUT, PRIMEDIN, UNPRIMEDIN}
    
    /** parses the state variables and the predicate up to the terminator, and
        also registers the primed schema sharing the same state variables */
    static StateSchema parseDeclaration(String name, Token terminator) throws ZException {
        // Both schemas are registered before parsing, under the given name and the name with a
        // prime appended.
        StateSchema state = new StateSchema();
        StateSchema statePrimed = new StateSchema();
        allSchemaNamesNowIncludes(state, name);
        allSchemaNamesNowIncludes(statePrimed, name + '\'');
        state.parseDeclarationOfStateVariables();
        state.parsePredicateUpto(terminator);
        // Once declared, the variables leave scope so later text can use them only through an
        // invocation of one of these schemas.
        state.makeVariablesOutOfScope();
        // The primed schema receives an unmodifiable view of this schema's list, so it sees the
        // same pairs and cannot add to them.
        statePrimed.setStateVariables(state);
        statePrimed.setPredicate(new ArrayList<>());
        statePrimed.predicateNowIncludes(state.schemaPredicate());
        return state;
    }

    /** returns the schema that follows Ξ or Δ. The scope of state variables is set as
        required.*/
    static StateSchema parseInvocation() throws ZException {
        // Short-circuit: if Δ was accepted, Ξ is not tried. Either one brings both primed and
        // unprimed variables into scope.
        boolean deltaOrXi = Parser.acceptedTokenWas(Token.DELTA)
                                || Parser.acceptedTokenWas(Token.XI);
        StateSchema sc = parseName();
        // A plain schema name brings in only one side: primed variables if the name ends in a
        // prime, otherwise unprimed.
        if(deltaOrXi)
            sc.setVariablesScope(ChangeScopeTo.ALLIN);
        else
            sc.setVariablesScope();
        return sc;
    }
    
    /** verifies that a state schema has been given and returns it */
    static StateSchema parseName() throws ZException {
        Schema sc = parseNameOfExistingSchema();
        Parser.reportAnEarlierErrorUnless(sc instanceof StateSchema,
                "This should be the name of the state schema");
        // The cast relies on the check above; any other kind of schema would fail here with
        // ClassCastException.
        return (StateSchema)sc;
    }
    
    private class StateVariablePair {
        private final StateVariable primed;
        private final StateVariable unprimed;

        StateVariable primed() {
            return primed;
        }
        
        StateVariable unprimed() {
            return unprimed;
        }
        
        /**
         * PRIMEDIN and UNPRIMEDIN change only one variable of the pair. The other keeps whatever
         * scope it already had.
         */
        void setScope(ChangeScopeTo s) {
            switch(s) {
                case ALLIN:
                    primed.setAsInScope();
                    unprimed.setAsInScope();
                    break;
                case ALLOUT:
                    primed.setAsOutOfScope();
                    unprimed.setAsOutOfScope();
                    break;
                case PRIMEDIN:
                    primed.setAsInScope();
                    break;
                case UNPRIMEDIN:
                    unprimed.setAsInScope();
            }
        }
        
        Predicate unchanged() {
            return Predicate.equals(unprimed, primed);
        }
        
        /**
         * The unprimed type is converted first and then copied to the primed one, so both end up
         * with the same SAL type. The type check goes on the unprimed variable only.
         */
        void convertTo(SAL sal) throws ConvertionException {
            unprimed.setType(unprimed.type().asUsedIn(sal));
            primed.setType(unprimed.type());
            sal.invariantMustInclude(Predicate.typeCheckOn(unprimed));
        }

        /** type of this state variable is set by parsing declaration in the
            scope of the schema */
        StateVariablePair(String name, Type type) throws ZException {
            // The unprimed variable is created first because the primed one copies its type. They
            // are registered as name and name'.
            unprimed = new StateVariable(type);
            Parser.setMeaning(name, unprimed);
            primed = new StateVariable(unprimed);
            Parser.setMeaning(name + '\'',primed);
        }
        
        /**
         * Note the argument order: primed comes first.
         */
        StateVariablePair(EventVariable primed, EventVariable unprimed) {
            this.unprimed = unprimed;
            this.primed = primed;
        }
    }
    /** list of pairs of corresponding primed/unprimed identifiers */
    private List<StateVariablePair> stateVariables = new ArrayList<>();
    
    /** used to create the primed schema from this one. Shares this list of
        state variables.*/
    void setStateVariables(StateSchema s) {
        // This stores a read-only view of s's list. A later add through this schema would throw
        // UnsupportedOperationException.
        stateVariables = s.stateVariables();
    }    
    
    /** note that setStateVariables(s) may have been called so this list may not
        have been actually added to */
    List<StateVariablePair> stateVariables() {
        return Collections.unmodifiableList(stateVariables);
    }
    
    /** parses a declaration of state variables; each list of names shares one type */
    private void parseDeclarationOfStateVariables() throws ZException {
        // With no declaration the list stays empty.
        if(!Variable.declarationIsAboutToStart())
            return;
        // Groups of names are separated by line breaks or semicolons. All names in one group get
        // the same Type object.
        do {
            Set<String> names = Variable.parseListOfNewOnesWithNoSuffix();
            Type type = Type.parseDefinition();
            for(String name : names)
                stateVariables.add(new StateVariablePair(name,type));
        } while(Parser.acceptedTokenWas(Token.LINEBREAK) || Parser.acceptedTokenWas(Token.SEMICOLON));
    }
    
    /** puts all primed and unprimed state variables out of scope */
    void makeVariablesOutOfScope() {
        setVariablesScope(ChangeScopeTo.ALLOUT);
    }
    
    private void setVariablesScope(ChangeScopeTo s) {
        for(StateVariablePair v : stateVariables)
            v.setScope(s);  
    }

    /** decides what scope to use based on the identifier of the schema */
    void setVariablesScope() {
        for(StateVariablePair v : stateVariables) {
            // Requires this schema to have an identifier.
            v.setScope(identifierEndsInPrime() ? ChangeScopeTo.PRIMEDIN : ChangeScopeTo.UNPRIMEDIN);
        }
    }
    
    /** returns predicates stating that all state variables are unchanged */
    List<Predicate> stateVariablesUnchanged() {
        // Gives null rather than an empty list when there are no state variables. convertTo passes
        // that null on to sal.
        if(stateVariables.isEmpty())
            return null;
        List<Predicate> result = new ArrayList<>();
        for(StateVariablePair v : stateVariables)
            result.add(Predicate.equals(v.primed(), v.unprimed()));
        return result;
    }
    
    /** returns list of all primed state variables */
    List<StateVariable> primedVariables() {
        // Null when empty, as in stateVariablesUnchanged.
        if(stateVariables.isEmpty())
            return null;
        List<StateVariable> result = new ArrayList<>();
        for(StateVariablePair v : stateVariables)
            result.add(v.primed());
        return result;
    }

    @Override
    void convertTo(SAL sal) throws ConvertionException {
        // Order matters: variable types are converted before the predicate and before the
        // variables are handed to sal.
        convertNameToSAL();
        for(StateVariablePair v : stateVariables)
            v.convertTo(sal);
        convertPredicateTo(sal);
        sal.mustIncludeStateVariableUnchangedTests(stateVariablesUnchanged());
        sal.mustIncludeStateVariables(primedVariables());
        sal.invariantMustInclude(schemaPredicate());
    }

    @Override
    void outputDefinitionAsSAL() throws SALException {
    }
}
