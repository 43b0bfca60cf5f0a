package ralrelor;

 /**
  * Each interface accessor casts type(), which is the function's range, so it only works when that
  * range is of the matching kind; otherwise the cast throws ClassCastException.
  */
 class FunctionCallExpression extends InfixExpression
    implements NumericInterface, SequenceInterface, FunctionInterface, 
      RelationInterface, SetInterface {

  //Returns the expression that represents the application
  //of the function f to the parameter p
  static Expression of(Expression f, Expression p) {
    // f's type must be a FunctionType, and the call takes that function's range as its type.
    return new FunctionCallExpression(f,p);
  }
  
  //Parse a function call when the left hand side has already been parsed.
  //Parse the parameter and return this function call.
  static Expression parseAfter(Expression lhs) throws ZException {
    //The next expression is the single parameter
    assert Expression.isAboutToStart();
    assert lhs.type() instanceof FunctionType: lhs;
    
    // lhs is the function; its single parameter follows directly.
    FunctionType fun = (FunctionType)lhs.type();
    Expression para = MonadicExpression.parseParameter();
    
    //Complex set comprehensions cannot be used as parameters.
    Parser.reportAnErrorIf(para.isComplexSetComprehension(),Limitation.COMPLEX_SET_COMPREHENSIONS);
    
    //if the domain of the function is itself a function then the parameter
    //may be for that function instead.
    if (fun.left() instanceof FunctionType) {
      // When the domain is itself a function, and the parameter fits that inner function's domain
      // but not the domain as a whole, the parameter is replaced by of(lhs,para).
      FunctionType left = (FunctionType)fun.left();
      if (!para.type().isCompatibleWith(fun.left()) 
          && para.type().isCompatibleWith(left.left())) {
        //the function has a left hand side that is a function, the parameter
        //is not compatible with that left hand side
        //but it is compatible with the domain of that function
        //so apply that function to the parameter.
        para = of(lhs,para);
      } else left.mustBeCompatibleWith(para.type());
    } else fun.left().mustBeCompatibleWith(para.type());
    //If the function returns a function then there are more parameters coming  
    if (fun.right() instanceof FunctionType && Expression.isAboutToStart())
      //so it will be curried
      return of(lhs,para);
    //If the result if a bottomed bool the the result must be treat as bool
    //when the value was bad it must be false.
    if (fun.right() == BooleanType.BOTTOMED) 
      return BooleanExpression.of(ComparisonPredicate.equals
        (new FunctionCallExpression(fun,lhs,para),BooleanConstant.BOTTOMED_TRUE));
    // This is reached when no further parameter follows a function-valued range. A bottomed
    // boolean result is instead compared with BOTTOMED_TRUE above, so an undefined result counts
    // as false.
    return new FunctionCallExpression(fun,lhs,para);
  }
  
  //######### Type Info
  //Function call as expected to comply with available interfaces
  //Depending on the left hand side of the infix.
  @Override
  public NumberType number() { 
    // A limit on a simple type is unwrapped to its underlying number type.
    if (type() instanceof LimitOnSimpleType) 
      return ((LimitOnSimpleType)type()).number();
    return (NumberType)type();
  } 
  
  @Override
  public NumericConstant lowerBound() { return ((NumericInterface)type()).lowerBound(); }
  
  @Override
  public NumericConstant upperBound() { return ((NumericInterface)type()).upperBound(); }

  @Override
  public int lowestInteger() { return ((NumericInterface)type()).lowestInteger(); }
  
  @Override
  public int highestInteger() { return ((NumericInterface)type()).highestInteger(); }
  
  @Override
  public SequenceType sequence() { return (SequenceType)type(); }
  
  @Override
  public Type elementType() { return sequence().elementType(); }
  
  @Override
  public FunctionType function() { return (FunctionType)type(); }
  
  @Override
  public RelationType relation() { return (RelationType)type(); }

  @Override
  public PairType memberPair() { return relation().memberPair(); }

  @Override
  public Type left() { return relation().left(); }
  
  @Override
  public Type right() { return relation().right(); }

  @Override
  public SetType set() { return (SetType)type(); }

  @Override
  public Type memberType() { return set().memberType(); }

  //The type of a function call expression is the right side of the 
  //function type.
  private FunctionCallExpression(FunctionType t, Expression f,Expression p) {
    // The call's type is t.right(), which newOneOf built with withBottom().
    setInfix(f,p,t.right());
  }
  
  //Construct a function call taking the type from the function
  private FunctionCallExpression(Expression f,Expression p) {
    this((FunctionType)f.type(),f,p);
  }
  
  //Used when copying
  private FunctionCallExpression(InfixExpression i) {
    copyClassVariablesOf(i);
  }

  @Override
  Expression simplified() throws ConvertionException {
    // Operands are simplified first. An empty parameter has no type of its own, so it takes the
    // function's domain.
    simplifyOperands();
    //An empty parameter takes the type of the domain of the function.
    if (getRhs() instanceof EmptyExpression)
      getRhs().assignType(((FunctionType)getLhs().type()).left());
    return this;
  }

  @Override
  Expression copied() {
    return new FunctionCallExpression(this);
  }

  //The function and parameter must be converted to SAL and given
  //type names. Also a tuple parameter takes the type used in the SAL.
  @Override
  void createEssentialDeclarations(SAL sal) throws ConvertionException {
    // Operand declarations come first, then the function type and this call's type are marked. A
    // tuple parameter is retyped to its SAL form.
    getLhs().createEssentialDeclarations(sal);
    getRhs().createEssentialDeclarations(sal);
    //The type of the function must be used
    getLhs().type().willBeUsedIn(sal);
    //the type of the function call must be used in case a used
    //type is extracted from that.
    typeWillBeUsedIn(sal);
    //if it is a function call with a tuple then it should have been used
    //if that was expected it doesn't have to use a tuple contructor.
    if (getRhs().type() instanceof TupleType)
      getRhs().assignType(getRhs().type().asUsedIn(sal));
  }
  
  //#################### Unparsing
  
  //Output in SAL with the right hand side in the brackets.
  @Override
  void outputInSAL() throws SALException { 
    // No space goes between the function and '(', so the output reads f(p).
    Generator.outputSALWithoutSpace(getLhs()); 
    Generator.outputSAL(Token.OPENING_ROUND_BRACKET,getRhs(), 
        Token.CLOSING_ROUND_BRACKET); 
  }
}
