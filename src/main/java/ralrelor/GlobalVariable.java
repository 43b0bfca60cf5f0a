/*
 * Narrows the values a global variable may take and turns that narrowing into a fixed constant or
 * into SAL invariants. The cantBe, mustBe and mustBeIn calls keep either an exclusion set or an
 * allowed set, and mustBeIn folds exclusions into the allowed set, so the two are not both held.
 * Whenever narrowing leaves a single value, that value becomes the variable's constant, and later
 * calls only check they do not conflict with it. transformTo emits any remaining restrictions as
 * an invariant before the variable itself is included.
 */
package ralrelor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

 class GlobalVariable extends Variable {

 static GlobalVariable from(Expression e) {  // this will fail with a local variable, so ideally check before hand !!!
  return (GlobalVariable)((VariableExpression)e).getVariable();
 }

 /**
  * except holds excluded values and restricted holds the only allowed values.
  */
 private Set<Constant> except = null;
 private Set<Constant> restricted = null;
 private Constant asConstant = null;

 Constant asConstant() {
  assert asConstant!=null;
  return asConstant;
 }

 boolean isConstant() {
  return asConstant!=null;
 }

 void setAsConstant(Constant c) {
  // Numeric constants are rebuilt through this variable's numeric type, keeping the same integer
  // value.
  if(c instanceof NumericConstant) asConstant = NumericConstant.of((NumericInterface)type(), c.integerValue());  // so ints become ints, rather than another ident of name
  else asConstant = c;
  // The constant takes the variable's own identifier.
  asConstant.setIdentifier(identifier());
 }


 GlobalVariable(Type t) {
  setType(t);
 }

 void cantBe(GlobalVariable impossible) throws ConvertionException {
  assert impossible.isConstant();
  cantBe(impossible.asConstant());
 }

 void cantBe(Constant impossible) throws ConvertionException {
  // A set constant is excluded element by element.
  if(impossible instanceof SetConstant) {
   for(Constant c : ((SetConstant)impossible).elements()) cantBe(c);
   return;
  }
  // Once fixed, an exclusion is only checked: it fails if it equals the current constant.
  if(isConstant()) { ConvertionException.reportUnless(!asConstant.isEqualTo(impossible), "an impossible restriction on "+identifier()); return; }

  if(restricted!=null) {
   restricted.remove(impossible);
   // Removing down to one allowed value fixes the variable to that value.
   if(restricted.size()==1) for(Constant c : restricted) setAsConstant(c);
  } else {
   if(except==null) except = new HashSet<>();
   except.add(impossible);

   Type t = type().pure();
   // For example, with three possible values, the second exclusion makes 2+1 equal 3, so the first
   // instantiated value not excluded becomes the constant; this only happens when the type can
   // easily be instantiated.
   if(except.size()+1 == t.numberOfPossibleValues())
    if(t.canEasilyBeInstantiated())

     for(Constant c : t.instantiatedValues()) if(!except.contains(c)) {
      setAsConstant(c);
      break;
     }
  }
 }

 void mustBe(GlobalVariable mandatory) throws ConvertionException {
  assert mandatory.isConstant();
  mustBe(mandatory.asConstant());
 }

 // x should only ever be set to a single distinct constant, even if it has different names at different times
 void mustBe(Constant mandatory) throws ConvertionException {
  if(isConstant()) { ConvertionException.reportUnless(asConstant.isEqualTo(mandatory), "an impossible restriction on "+identifier()); return; }

  // check for conflicting restriction

  if(except!=null)
   for(Constant e : except)
    ConvertionException.reportUnless(!mandatory.isEqualTo(e), "an impossible restriction on "+identifier());
  // Membership is tested with isEqualTo rather than set lookup, so equal constants with different
  // identities still match.
  if(restricted!=null)
   ConvertionException.reportUnless(restricted.stream().anyMatch(mandatory::isEqualTo), "an impossible restriction on "+identifier());

  setAsConstant(mandatory);
 }

 void mustBeIn(SetConstant mandatorySet) throws ConvertionException {
  // A set covering the whole type adds no restriction.
  if(mandatorySet.containsEveryElement()) return;     // i.e. the whole type
  if(isConstant()) {
   ConvertionException.reportUnless(mandatorySet.contains(asConstant), "an impossible restriction on "+identifier());
   return;
  }

  Set<Constant> elements = new HashSet<>(mandatorySet.elements());

  // Any exclusions are subtracted from the new allowed set and dropped, so only the allowed form
  // remains.
  if(except!=null) {
   elements.removeAll(except);
   restricted = elements;
   except = null;
  } else if(restricted!=null)
   restricted.retainAll(elements);
  else
   restricted = elements;

  // An empty allowed set is an error, and a single allowed value fixes the constant.
  ConvertionException.reportUnless(restricted.size()>0, "an impossible restriction on "+identifier());
  if(restricted.size()==1)
   for(Constant c : restricted) setAsConstant(c);
 }

 void makeIntoConstant() throws ConvertionException {     // if not already
  if(isConstant()) return;
  assert type().isSet();
  SetType t = (SetType)type();
  Constant m = null;
  if(except==null && restricted==null)
   m = t.memberType().arbitraryValue();          // for unconstrained sets of sets
  else if(restricted!=null) {
   // Takes the first of the allowed values in the set's iteration order.
   List<Constant> allowed = new ArrayList<>(restricted); // by value not reference
   m = allowed.get(0); // pick any one of the possible values
  } else if(t.memberType().canEasilyBeInstantiated()) { // else one of the left over items that isn't an excluded value
   List<Constant> allowed = t.memberType().instantiatedValues();
   allowed.removeAll(except);
   assert !allowed.isEmpty();
   m = allowed.get(0);
  }
  setAsConstant(SetConstant.ofSingleton(t, m));
 }

 // turn restrictions into Predicates
 Predicate restrictions() {
  if(except==null && restricted==null) return null;
  assert except==null || restricted==null;    // one or the other
  Predicate restrictions = null;
  if(except!=null)
   for(Constant x : except) restrictions = Predicate.both(restrictions, ComparisonPredicate.areNotEqual(this, x));
  if(restricted!=null)
   for(Constant x : restricted) restrictions = Predicate.either(restrictions, ComparisonPredicate.equals(this, x));
  return restrictions;
 }

 void transformTo(SAL sal) throws ConvertionException {
  if(!isConstant()) {
   Predicate restrictions = restrictions();
   if(restrictions!=null) {
    // Declarations the predicate needs are created before it is added to the invariant.
    restrictions.createEssentialDeclarations(sal);
    sal.invariantMustInclude(restrictions);
   }
  }
  sal.mustInclude(this);
 }
}
