package ralrelor;

class FunctionSideExpression extends MonadicExpression implements SetInterface {

  private Token side;
  
  //create a function side expression with the domain or range token
  static FunctionSideExpression of(Token t,Expression a) throws ZException  {
    // Only DOMAIN and RANGE are accepted. The argument must be a relation and must not be a
    // complex set comprehension.
    assert t== Token.DOMAIN || t == Token.RANGE;
    //the argument must be a relation
    a.mustBeARelationExpression();
    Parser.reportAnErrorIf(a.isComplexSetComprehension(),
    Limitation.COMPLEX_SET_COMPREHENSIONS);
    return new FunctionSideExpression(t,a);
  }

  //########### SetInterface
  //cast to a set
  @Override
  public SetType set() { return (SetType)type(); }
  //delegate to the relation
  @Override  
  public Type memberType() { return set().memberType(); }

  FunctionSideExpression(Token f, Expression a) {
    //we have already checked that it is a relation
    side = f;
    // The cast relies on the relation check in of(). The range side takes pure() of the range,
    // while the domain side takes the domain type as it is.
    RelationInterface relation = (RelationInterface)a;
    //the type will either be the set of the relation domain or the relation range
    setMonadic(a,
        side == Token.DOMAIN? 
            SetType.of(relation.left()) 
            : SetType.of(relation.right().pure()));
  }
    
  @Override
  Expression simplified() throws ConvertionException {
    // The argument is simplified first. Then a function with a boolean range is rejected, before
    // the empty, constant and concatenation rewrites.
    simplifyArgument();
    //a function whose range is boolean cannot be used because
    //bottomed booleans are not supported
    ConvertionException.reportIf(
        argument().isAFunction()
          && ((FunctionType)argumentType()).right() instanceof BooleanType,
        Limitation.BOTTOMED_BOOLEAN);
    //if it is empty we can replace the expression with an empty set/seguence
    if (argumentIsEmpty())
      return EmptyExpression.of(type());
    //replace the expression with the value
    else if (argumentIsConstant()) { 
      // A sequence type computes the side on a SequenceConstant; any other type uses a
      // SetConstant.
      if (type() instanceof SequenceType) {
        if (side == Token.DOMAIN)
          return ConstantExpression.of(SequenceConstant.from(argument()).domain());
        else
          return ConstantExpression.of(SequenceConstant.from(argument()).range());
      } else if (side == Token.DOMAIN)
          return ConstantExpression.of(SetConstant.from(argument()).domain());
      else
          return ConstantExpression.of(SetConstant.from(argument()).range());        
    } else if (!(argument() instanceof ConcatenationExpression))
      return this;
    else { //it is a concatenantion
      // dom(s ⁀ t) = dom s ∪ dom t when t is a sequence. Otherwise t is a single element, and its
      // side is inserted into the side of s.
      ConcatenationExpression c = (ConcatenationExpression) argument();
      if (c.getRhs().isASequence())
        return SetOperationExpression.unionOf(new FunctionSideExpression(side,c.getLhs())
            ,new FunctionSideExpression(side,c.getRhs()));
      //if it isn't a sequence then it must be an element so add that the union of the
      //domain/range of the left hand side
      return SetOperationExpression.insertNewElementInto( 
          new FunctionSideExpression(side,c.getRhs()),
            new FunctionSideExpression(side,c.getLhs()));
    }
  }

  @Override
  FunctionSideExpression copied() {
    // The argument is copied as well, so the copy shares no operand with this expression.
    return new FunctionSideExpression(side,argument().copied());
  }

  @Override
  void createEssentialDeclarations(SAL sal) throws ConvertionException {
    // Argument declarations come first; then this expression's type is replaced by its SAL form.
    argument().createEssentialDeclarations(sal);
    argumentType().willBeUsedIn(sal);
    //The type of this expression becomes the one used in the SAL.
    assignType(type().asUsedIn(sal));
  }  
  @Override
  void outputInSAL() throws SALException { 
    Contexts.outputUse(side,argument()); 
  }
}
