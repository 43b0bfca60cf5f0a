package ralrelor;

import java.nio.file.Path;

/*
 * First an abstract Z input file is read in using newOneWithAbstractFrom, then a concrete
 * one using readInConcreteFrom, and finally the retrieve relation is read from 
 * the file given to refineUsing
 */

public class Refinement{
    private final Specification abstractSpec, concreteSpec;
    
    /**
     * Creates the refinement with two empty specifications and clears all state held by
     * Specification. Only then is the abstract file read, so nothing left over from an earlier run
     * is mixed with it.
     */
    static Refinement newOneWithAbstractFrom(Path source) throws ZException{
        Refinement refinement = new Refinement();
        Specification.clearEverything();
        refinement.getAbstract().readInZedVersion(source);
        return refinement;
    }

    void readInConcreteFrom(Path source) throws ZException{
        concreteSpec.readInZedVersion(source);
    }
    
    void refineUsing(Path theFile)
    throws ConvertionException, RefineException, SALException, ZException{
        /*
         * First we translate the abstract specification, and then the concrete one.
         */
        abstractSpec.translate();
        concreteSpec.translate();
        /* Next we read in and translate the retrieve relation.
         */
        Specification retrieveRelation = new Specification();
        // Both specifications are translated before this point, and the retrieve relation is read
        // against the two of them.
        retrieveRelation.readInRetrieveRelation(abstractSpec, concreteSpec, theFile);
        retrieveRelation.translateRetrieve();
        
        String filename = theFile.getFileName().toString();
        // Drops the last four characters of the file name, such as a dot and a three-letter
        // extension: "Bank.zed" gives "Bank". A name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        filename = filename.substring(0, filename.length() - 4);
        /*
         * The necessary AppCorr module requires the abstract and concrete specifications, and of course
         * the retrieve relation module.
         */
        Specification.newAppCorrSpecification(abstractSpec, concreteSpec, retrieveRelation)
        .outputAsSAL(theFile.getParent(), SyntacticElement.artificialIdentifierMadeFrom(filename, "AppCorr"));
        /* 
         * And the Init ones requires the same specifications.
         */
        Specification.newInitSpecification(abstractSpec, concreteSpec, retrieveRelation)
        .outputAsSAL(theFile.getParent(), SyntacticElement.artificialIdentifierMadeFrom(filename, "Init"));
    }

    
    Specification getAbstract(){
        return abstractSpec;
    }
    
    private Refinement(){
        abstractSpec = new Specification();
        concreteSpec = new Specification();
    }
}
