package ralrelor;

/** has an identifier. NOT IMMUTABLE */

abstract class SyntacticElement {
    /**
     * Made-up names always contain "__". Because hasArtificialIdentifier tests only for that, any
     * identifier containing "__" counts as artificial.
     */
    private static class ArtificialIdentifier {
        /** returns string {l}__{r} where l/r can be names of objects */
        static String madeFrom(String l, String r) {
            return l + "__" + r;
        }
        
        static String madeFrom(String l, int r) {
            return l + "__" + r;
        }
        
        /** returns {s}__ */
        static String whichIs(String s) {
            return s + "__";
        }
    }
    
    /** calls ArtificialIdentifier.madeFrom(l,int r) */
    static String artificialIdentifierMadeFrom(String l, int r) {
        return ArtificialIdentifier.madeFrom(l, r);
    }
    
    /** calls ArtificialIdentifier.madeFrom(l,String r) */
    static String artificialIdentifierMadeFrom(String l, String r) {
        return ArtificialIdentifier.madeFrom(l, r);
    }
    
    /** calls ArtificialIdentifier.whichIs(String s) */
    static String artificialIdentifierMadeFrom(String s) {
        return ArtificialIdentifier.whichIs(s);
    }
    
    /** replaces each space in s with __ */
    static String artificialIdentifierMadebyReplacingSpaces(String s) {
        // For example, "a b" becomes "a__b", which then counts as artificial.
        return s.replace(" ", "__");
    }
    
    /**
     * Null until set. identifierEndsInPrime and sameIdentifierAs call methods on it, so they throw
     * NullPointerException while it is null.
     */
    private String identifier = null;
    
    void setIdentifier(String i) {
        identifier = i;
    }
    
    /** set this as (s__) */
    void setArtificialIdentifier(String s) {
        identifier = ArtificialIdentifier.whichIs(s);
    }
    
    /** set this as (x__nn) */
    void setArtificialIdentifier(String l, int r) {
        identifier = ArtificialIdentifier.madeFrom(l, r);
    }
    
    /** set this as (x__y) */
    void setArtificialIdentifier(String l, String r) {
        identifier = ArtificialIdentifier.madeFrom(l, r);
    }
    
    void clearIdentifier() {
        identifier = null;
    }

    /** test if identifier made up */
    boolean hasArtificialIdentifier() {
        if(!hasIdentifier())
            return false;
        return identifier.contains("__");
    }

    boolean hasIdentifier() {
        return identifier != null;
    }
    
    boolean identifierEndsInPrime() {
        return identifier.charAt(identifier.length() - 1) == '\'';
    }

    /** true if this has same identifier as o */
    boolean sameIdentifierAs(SyntacticElement o) {
        // Returns false if o has no identifier, but throws if this one has none.
        return identifier.equals(o.identifier);
    }

    String identifier() {
        return identifier;
    }

    @Override
    public String toString() {
        if(hasIdentifier())
            return identifier;
        else
            return "Unnamed " + getClass();
    }
    
    abstract void outputDeclarationAsSAL() throws SALException;
    
    abstract void outputDefinitionAsSAL() throws SALException;

}
