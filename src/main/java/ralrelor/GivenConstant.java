/*
 * A value of a given type, equal to another given constant when it is the same object or shares
 * its identifier; bottom values take a type-derived identifier.
 */
package ralrelor;

 class GivenConstant extends Constant {



 static GivenConstant bottom(GivenType t) {
  GivenConstant c = new GivenConstant(t);
  c.setIdentifier(identifierForBottomConstantOf(t));
  return c;
 }

 boolean isEqualTo(Constant c) {
  if(this==c) return true;
  if(c instanceof GivenConstant) return sameIdentifierAs(c);
  return false;
 }

 GivenConstant(GivenType t) {
  setType(t);
 }

 @Override
 public void outputDefinitionAsSAL() {
  assert false; // as it's a given type
 }

}
