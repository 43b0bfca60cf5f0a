package ralrelor;

 class ImageExpression extends InfixExpression implements SetInterface {
 // can use to refer to a set of its left operand given a value, or of relation

 static Expression of(Expression operand) throws ZException {     // this could accept either possibility, semanticaly correct for both, syntacticaly correct only for relations, but a pure ImageExpression cant be made by the parser
  operand.mustBeARelationExpression();
  Parser.reportAnErrorIf(operand.isComplexSetComprehension(), Limitation.COMPLEX_SET_COMPREHENSIONS);

  Parser.accept(Token.IMAGE_START);
  Expression p = Expression.parse();
  // The bracketed expression must be a set of the relation's left type.
  p.typeMustBeCompatibleWith(SetType.of(((RelationInterface)operand).left()));
  Parser.accept(Token.IMAGE_END);
  return new ImageExpression(operand, p);
 }

 @Override
 public SetType set() {
  return (SetType) type();
 }

 @Override
 public Type memberType() {
  return set().memberType();
 }

 ImageExpression(Expression f, Expression p) throws ZException {
  // The result is a set of the relation's right type: with R from A to B, the image of R is a set
  // of B, without its bottom.
  setInfix(f, p, SetType.of(((RelationInterface)f).right().pure()));
 }

 ImageExpression(InfixExpression i) {
  copyClassVariablesOf(i);
 }

 @Override
 Expression simplified() throws ConvertionException {
         // Images of functions whose results are booleans are rejected before the operands are
         // simplified.
         ConvertionException.reportIf(getLhs().isAFunction() && ((FunctionType)getLhs().type()).right() instanceof BooleanType, Limitation.BOTTOMED_BOOLEAN);
  simplifyOperands();
  // Operands are simplified first, so an empty operand on either side makes the whole image empty.
  if(getLhs() instanceof EmptyExpression) return EmptyExpression.of(type()); // any value applied to empty, gives empty
  if(getRhs() instanceof EmptyExpression) return EmptyExpression.of(type()); // empty applied to a condition, or variable, still can gives empty
  ConvertionException.reportUnless(!(getLhs() instanceof ConcatenationExpression), Limitation.IMAGE_CONCATENATION);
  return this;
 }

 @Override
 Expression copied() {
  return new ImageExpression(this);
 }

 @Override
 void createEssentialDeclarations(SAL sal) throws ConvertionException {
  getLhs().createEssentialDeclarations(sal);
  getRhs().createEssentialDeclarations(sal);
  // Both operands are declared before the relation type is marked as used and this type is
  // converted.
  getLhs().type().willBeUsedIn(sal);
  // a sequence is taken by the function context from its index type
  if(getLhs().isASequence()) NumberType.MORETHANZERO.mustBeDeclaredIn(sal);
  convertTypeToSAL();
 }

 @Override
 void outputInSAL() throws SALException {
  Contexts.outputUse(getLhs().type(), Token.IMAGE, getLhs(), getRhs());
 }
}
