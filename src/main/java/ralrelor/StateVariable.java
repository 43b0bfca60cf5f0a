package ralrelor;

/** a state variable; the primed copy is made from the unprimed one */

class StateVariable extends Variable {
    /** copy a state variable making its identifier mark it as changed */
    StateVariable(StateVariable original) {
        // The type is taken once, at construction. A later setType on the original is not
        // followed, so StateVariablePair.convertTo sets the primed type again.
        makeItChanged();
        setType(original.type());
    }
    
    /** make a state variable of the given type */
    StateVariable(Type type) {
        setType(type);
    }
}
