/*
 * Parses and outputs the composition of two relations or functions. of consumes either the
 * circular or the forward composition token and reads the right operand limited to
 * HIGHER_PRECEDENCE operators. If either operand is empty, of returns it as it is. Otherwise it
 * checks that the middle types meet and builds a function type only when both sides are functions.
 * The circular form swaps the operands, so the stored left operand is always applied first.
 * asTuple stays null until createEssentialDeclarations sets it, and outputInSAL passes it to the
 * SAL context.
 */
package ralrelor;

import java.util.EnumSet;

/**
 * Used to implement functional and relational composition in Z, e.g: p∘q or p⨾q, where p and q are functions or
 * relations whose types match each other
 */
class CompoundExpression extends InfixExpression implements RelationInterface, SetInterface
{
  /**
   * These operators are the ones allowed inside the right operand when it is parsed after the
   * composition sign.
   */
  static final EnumSet<Token> HIGHER_PRECEDENCE 
    = EnumSet.of(Token.RANSUB,Token.RANRES,Token.DOMRES,Token.DOMSUB,Token.UNION,Token.DIFFERENCE,
      Token.INTERSECTION,Token.OVERRIDE,Token.INDEX_POINT);
//--------------------------------------------------------------------------------------------------


  static Expression of(Expression lhs) throws ZException 
  // see HIGHER_PRECEDENCE
  {
    lhs.mustBeARelationExpression();
    Parser.reportAnErrorIf(lhs.isComplexSetComprehension(),Limitation.COMPLEX_SET_COMPREHENSIONS);
    // The circular form composes backwards. With p: B↔C and q: A↔B, p∘q has type A↔C and is kept as q⨾p.
    boolean isCircular = Parser.nextTokenIs(Token.CIRCULAR);
    if (isCircular) Parser.accept(Token.CIRCULAR);
    else Parser.accept(Token.COMPOSITION);
    
    // The right operand is parsed only after the sign has been consumed, and its checks mirror
    // those on the left.
    Expression rhs = Expression.parseOnly(HIGHER_PRECEDENCE);
    rhs.mustBeARelationExpression();
    Parser.reportAnErrorIf(rhs.isComplexSetComprehension(),Limitation.COMPLEX_SET_COMPREHENSIONS);
    // An empty operand is returned unchanged, before any type check and without the composed type.
    if (lhs instanceof EmptyExpression) return lhs;
    if (rhs instanceof EmptyExpression) return rhs;
    
    RelationInterface r = (RelationInterface)rhs;
    RelationInterface l = (RelationInterface)lhs;
    // For p⨾q with p: A↔B and q: B↔C, p's right B must meet q's left B. For p∘q with p: B↔C and q:
    // A↔B, q's right B must meet p's left B.
    if (isCircular) r.right().mustBeCompatibleWith(l.left());
    else l.right().mustBeCompatibleWith(r.left());
    if (lhs.type().isFunction() && rhs.type().isFunction())
    {
      // In the example, r.left() is A and l.right() is C, giving A→C with q stored first.
      if (isCircular) return new CompoundExpression(FunctionType.newOneOf(r.left(),l.right()),rhs,lhs);
      return new CompoundExpression(FunctionType.newOneOf(l.left(),r.right()),lhs,rhs);
    }
    // If either side is only a relation, the result is a relation with the same outer types.
    if (isCircular) return new CompoundExpression(RelationType.newOneOf(r.left(),l.right()),rhs,lhs);
    return new CompoundExpression(RelationType.newOneOf(l.left(),r.right()),lhs,rhs);
  } // end of CompondExpression.of
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see RelationInterface#relation()
   */
  @Override public RelationType relation() {return (RelationType)type();}    ;
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see RelationInterface#memberPair()
   */
  @Override public PairType memberPair() {return relation().memberPair();} 
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see RelationInterface#left()
   */
  @Override public Type left() {return memberPair().left();}     ;
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see RelationInterface#right()
   */
  @Override public Type right() {return memberPair().right();}     ;
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see SetInterface#set()
   */
  @Override public SetType set() {return (SetType)type();}    ;
//--------------------------------------------------------------------------------------------------
  
  /**
   * 
   * @see SetInterface#memberType()
   */
  @Override public Type memberType() {return set().memberType();}    ;
//--------------------------------------------------------------------------------------------------

  private TupleType asTuple = null;
  /**
   * This is null until createEssentialDeclarations has run.
   */
  public TupleType getAsTuple(){return asTuple;}
//--------------------------------------------------------------------------------------------------

  private CompoundExpression(RelationType t,Expression l,Expression r) throws ZException {setInfix(l, r, t);}
//--------------------------------------------------------------------------------------------------

  private CompoundExpression(InfixExpression i) {  copyClassVariablesOf(i);}
//--------------------------------------------------------------------------------------------------

  @Override Expression simplified() throws ConvertionException 
  {
    simplifyOperands();
    // After simplification an empty operand makes the whole composition empty, and the result
    // keeps this expression's composed type.
    if ((getLhs() instanceof EmptyExpression)|| (getRhs() instanceof EmptyExpression))
      return EmptyExpression.of(type());
    return this;
  } // end of simplified
//--------------------------------------------------------------------------------------------------

  @Override void createEssentialDeclarations(SAL sal) throws ConvertionException
  { 
    convertTypeToSAL();
    getLhs().createEssentialDeclarations(sal);
    getRhs().createEssentialDeclarations(sal);
    
    // tuple of the types involved: left and right of lhs, right of rhs
    asTuple = (TupleType)TupleType.newOneOf(
      ((RelationInterface)getLhs()).left(),((RelationInterface)getLhs()).right(),((RelationInterface)getRhs()).right())
      .asUsedIn(sal); 
  } // end of createEssentialDeclarations
//--------------------------------------------------------------------------------------------------

  @Override CompoundExpression copied() {return new CompoundExpression(this);}
//--------------------------------------------------------------------------------------------------

  @Override void outputInSAL() throws SALException
  {
    // The composition context is chosen from the result type, so a function result uses the
    // function context and a relation result uses the relation one.
    if (type().isFunction()) 
      Contexts.outputUse(Token.FUNCOMPOSE,asTuple,Token.COMPOSITION,getLhs(),getRhs());
    else Contexts.outputUse(Token.RELCOMPOSE,asTuple,Token.COMPOSITION,getLhs(),getRhs());
  } // end of outputInSAL 
//--------------------------------------------------------------------------------------------------

} // end of CompoundExpression
