package ralrelor;

//A 'system' predicate to test the validity of an assignment to a partial, total,
//injective or surjective function.
//It converts to an expression that makes use of a record of the function
//declared to have the correct limitations.
class FunctionRestrictionTest extends SystemPredicate {
  
  static FunctionRestrictionTest on(Variable f) {
    // Only function variables are accepted.
    assert f.type().isFunction();
    return new FunctionRestrictionTest(f);
  }
  
  private FunctionRestrictionTest(Variable f ) {
    setArgument(VariableExpression.of(f));
  }
  
  //output an expression using the function defined to restrict that type
  //to the one we are testing.
  @Override
  void outputInSAL() throws SALException {
    // The function's property selects the restricted SAL form that the argument is tested against.
    FunctionType type = (FunctionType)argumentType();
    Contexts.outputUse(Token.FUNCTION,type,type.getProperty(),getArgument());
  }
}
