package ralrelor;

import java.util.EnumSet;

//The type of a function
class FunctionType extends RelationType implements FunctionInterface {
  //The tokens that identify function types.
  static final EnumSet<Token> TOKENS = 
    EnumSet.of(Token.BIJECTION,Token.PARTIAL_FUNCTION,Token.INJECTIVE,
        Token.PARTIAL_SURJECTION,Token.TOTAL_FUNCTION,Token.TOTAL_INJECTIVE,
            Token.TOTAL_SURJECTIVE);

  //Return the more general of this function type or the other type.
  @Override
  Type mostGeneralOfThisOr(Type t) {
    //a function is taken to be more general than a sequence
    if (t instanceof SequenceType) return this;
    //if it is not a function then whatever it is, is more general
    if (!(t instanceof FunctionType)) return t;
    //Combine the two properties into the most general one that covers both.
    FunctionType f = (FunctionType)t;
    Token newProperty = null;
    // The result is the weakest property covering both. For example, INJECTIVE with
    // TOTAL_SURJECTIVE gives PARTIAL_SURJECTION, TOTAL_INJECTIVE with BIJECTION gives
    // TOTAL_INJECTIVE, and anything with PARTIAL_FUNCTION gives PARTIAL_FUNCTION.
    switch(property) {
    case BIJECTION: newProperty = f.getProperty(); break;
    case INJECTIVE:
      if (f.getProperty() == Token.TOTAL_SURJECTIVE)
        newProperty = Token.PARTIAL_SURJECTION;
      else if (f.getProperty() == Token.PARTIAL_FUNCTION 
          || f.getProperty() == Token.PARTIAL_SURJECTION) 
        newProperty =  f.getProperty();
      else newProperty = Token.INJECTIVE;
      break;
    case PARTIAL_FUNCTION: newProperty = Token.PARTIAL_FUNCTION; break;
    case PARTIAL_SURJECTION:
      if (f.getProperty() == Token.PARTIAL_FUNCTION) 
        newProperty = f.getProperty();
      else newProperty = Token.PARTIAL_SURJECTION;
      break;
    case TOTAL_FUNCTION:
      if (f.getProperty() == Token.TOTAL_INJECTIVE) newProperty = property;
      else newProperty = f.getProperty();
      break;
    case TOTAL_INJECTIVE: 
      if (f.getProperty() == Token.BIJECTION) 
        newProperty = Token.TOTAL_INJECTIVE;
      else newProperty = f.getProperty();
      break;
    case TOTAL_SURJECTIVE:
      if (f.getProperty() == Token.PARTIAL_FUNCTION) 
        newProperty = f.getProperty();
      else if (f.getProperty() == Token.INJECTIVE 
          || f.getProperty() == Token.PARTIAL_SURJECTION) 
        newProperty = Token.PARTIAL_SURJECTION;
      else newProperty = Token.TOTAL_SURJECTIVE;
      break;
    default: break;
    }
    // Domain and range are generalised separately, in the same way.
    return newOneOf(Type.mostGeneralOf(left(),f.left()),newProperty,Type.mostGeneralOf(right(),f.right()));
 }

  
  //Create a new partial function between the two types
  static FunctionType newOneOf(Type from, Type to) {
    // A partial function is the default property.
    return newOneOf(from,Token.PARTIAL_FUNCTION,to);
  }
  //Create a new function with the specified property between the two types
  static FunctionType newOneOf(Type from, Token r, Type to) {
    // The range always gets withBottom(), so the range type includes a bottom value.
    return new FunctionType(r,PairType.newOneOf(from,to.withBottom()));
  }
  
  //parse the text defining a function when the left hand side type has just been parsed
  static FunctionType parseAfter(Type l) throws ZException {
    Token p = Parser.acceptedToken();
    Type r = parseDefinition();
    // A function-valued range is rejected, but a sequence type is allowed as a range.
    Parser.reportAnErrorIf(r instanceof FunctionType && !(r instanceof SequenceType),
        Limitation.FUNCTION_AS_RANGE);
    return newOneOf(l,p,r);
  }
  
  //The limitation on a function is always tested
  @Override
  Predicate checkOnVariable(Variable v) throws ConvertionException {
    //makes sure that a bijection as the right number of values
    if (property == Token.BIJECTION)
      ConvertionException.reportUnless(
          left().pure().numberOfPossibleValues() == right().pure().numberOfPossibleValues(),
            "bijections like the variable \""+v.identifier()
            +"\" can only occur between types of the same size"); 
    // A bijection needs equal sizes, e.g. a 3-value domain and a 3-value range. The restriction
    // test is returned for every function.
    return FunctionRestrictionTest.on(v);
  }
 
  //in SAL a function type is a set which is a single pair so it will be the full
  //set of pairs with the correct limitation unless we can find a canonical 
  //one which is the same, because that will be the same value.
  @Override
  void convertToSAL() throws ConvertionException { 
    // The member pair is made canonical first so that isSameAs compares canonical pairs. An
    // existing canonical function with the same pair and property is reused.
    makeMemberCannonical();
    //Is there already a simple function with the same Cannonoincal
    //member pair and the same property.
    for (FunctionType t: allUniqueCannonicalsOfType(this))
      if (t.memberPair().isSameAs(memberPair())
          && property == t.getProperty()) {
        setCannonical(t); return;
      }
    //Make it cannonical with this as the only member.
    makeCannonical(SetConstant.ofSingleton(this,memberPair().arbitraryValue()));
  }
  
  //A function is output as a SAL function type in square brackets.
  @Override
  void outputDefinitionAsSAL() throws SALException {
    Generator.outputSAL(Token.OPENING_SQUARE_BRACKET,left(),Token.FUNCTION,right(),Token.CLOSING_SQUARE_BRACKET);
  }
  
  FunctionType(Token p,PairType m) { super(m); property = p; }
  
  FunctionType() { property = null; }
  //If the inverse has been created then it is held here
  private TotalFunctionType inverse = null;

  //generate if necessary a total function type definition which is the inverse of this function
  public FunctionType inverse() { 
    // The inverse is created on first request and cached.
    if (inverse == null) inverse = TotalFunctionType.newOneOf(this); 
    return inverse;
  }

  //the kind of function (partial, total, injective, ...)
  private Token property;

  Token getProperty() { return property; }

  boolean isInjective() {
    // BIJECTION counts as injective, and as total in isTotal.
    return EnumSet.of(Token.BIJECTION,Token.INJECTIVE,Token.TOTAL_INJECTIVE).contains(property);
  }

  boolean isTotal() {
    return EnumSet.of(Token.BIJECTION,Token.TOTAL_FUNCTION,Token.TOTAL_SURJECTIVE,Token.TOTAL_INJECTIVE).contains(property);
  }

  @Override
  public String toString() {
    // A named type prints its identifier.
    if (hasIdentifier()) return identifier();
    else return "Function from "+memberPair().left()+" to "+memberPair().right();
  }

  @Override
  void willBeUsedIn(SAL sal)  throws ConvertionException {
    if (needsNothingMoreThanMarkForUseIn(sal)) return;
    // Domain and range are always declared; the function type itself only when it has an
    // identifier.
    left().willBeUsedIn(sal); left().mustBeDeclaredIn(sal);
    right().willBeUsedIn(sal); right().mustBeDeclaredIn(sal);
    if (hasIdentifier()) mustBeDeclaredIn(sal);
  }
  
  //########## FunctionInterface
  @Override 
  public FunctionType function() { return this; } 
}
