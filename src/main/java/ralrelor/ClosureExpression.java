/*
 * Builds the transitive closure, the reflexive transitive closure or the identity of a relation
 * expression. starting checks that the operand is a relation between one type and itself, then
 * consumes the operator token and keeps it. The expression takes the operand's type unchanged, and
 * each relation and set accessor reads back from that type. outputInSAL picks the SAL context from
 * the operator and, for identity, from whether the operand is a function.
 */
package ralrelor;

import java.util.EnumSet;

/**
 * Applies to relations and functions
 */
class ClosureExpression extends MonadicExpression implements RelationInterface, SetInterface
{
  /**
   * The only tokens starting accepts as the operator, but they are checked by an assertion alone,
   * so the caller must already be at one of them.
   */
  private static final EnumSet<Token> 
    operators = EnumSet.of(Token.TRANSITIVE_CLOSURE,Token.REFLEXIVE_TRAN_CLOSURE,Token.IDENTITY);
  private Token operator;
//--------------------------------------------------------------------------------------------------

  static ClosureExpression starting(Expression operand) throws ZException 
  // see operators
  {
    operand.mustBeARelationExpression();
    Parser.reportAnErrorIf(operand.isComplexSetComprehension(),Limitation.COMPLEX_SET_COMPREHENSIONS);
        
    RelationInterface r = (RelationInterface)operand;
    // For example, a relation from A to A passes, while one from A to B is reported against the
    // operand already parsed.
    Parser.reportAnEarlierErrorUnless(r.left().isSameAs(r.right()),
      "Closures and identity only work if the relation is between two identical types");
    assert operators.contains(Parser.nextToken());       
    // acceptedToken consumes the operator, so the parser moves past it and the token is stored for
    // output.
    return new ClosureExpression(operand,Parser.acceptedToken());
  } // end of ClosureExpression.starting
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
  
  private ClosureExpression(Expression a, Token o) { setMonadic(a,a.type()); operator = o;}
//--------------------------------------------------------------------------------------------------

  @Override Expression simplified() throws ConvertionException
  {
    simplifyArgument();
    // A closure of an empty relation is returned as the empty argument itself; the reflexive one
    // holds the identity, so it is kept.
    if (argumentIsEmpty() && operator!=Token.REFLEXIVE_TRAN_CLOSURE) return argument();
    return this;
  } // end of simplified
//--------------------------------------------------------------------------------------------------

  @Override ClosureExpression copied(){return new ClosureExpression(argument().copied(),operator);}
//--------------------------------------------------------------------------------------------------

  @Override void createEssentialDeclarations(SAL sal) throws ConvertionException
  {
    // The argument is declared first, and then this expression's type is converted for SAL.
    argument().createEssentialDeclarations(sal);
    assignType(type().asUsedIn(sal));
    // A sequence argument needs no member type declaration.
    if (argumentIsSequence()) return;
    ((SetInterface)argumentType()).memberType().mustBeDeclaredIn(sal);
  } // end of createEssentialDeclarations
//--------------------------------------------------------------------------------------------------

  @Override void outputInSAL() throws SALException
  {
    // Identity goes to the function identity context or the relation identity context, depending
    // on the argument type. Both closures share one context and pass their own operator.
    if (operator==Token.IDENTITY)
    {
      if (argumentType() instanceof FunctionType) 
        Contexts.outputUse(Token.FUNIDENTITY,Token.IDENTITY,argument());
      else Contexts.outputUse(Token.RELIDENTITY,Token.IDENTITY,argument());
    }
    else Contexts.outputUse(Token.RELCLOSURE,operator,argument());
  } // end of outputInSAL
//--------------------------------------------------------------------------------------------------
 
} // end of ClosureExpression
