/*
 * Operations on set expressions whose elements are listed, used to rewrite singletons and to build
 * subset tests during conversion.
 */
package ralrelor;

interface ExplicitSetExpression {
    BracketedExpression asBracketedExpression();
    boolean firstElementOfTuplesIsConstant();
    boolean isSingleton() ;
    Expression onlyElement();
    int size();
    Predicate testIsSubsetOf(Expression e) throws ConvertionException;
    Predicate testIsSubsetOfOrEqualTo(Expression e) throws ConvertionException;
}
