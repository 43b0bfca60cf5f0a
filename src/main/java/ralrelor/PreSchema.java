package ralrelor;

/**
 * Representation of a schema whose declaration is skipped
 * and which is not exported.
 *
 */
class PreSchema extends Schema {
    /**
     * Create, adding to list of declarations currently being parsed.
     * @param schemaName declared
     * @param token at which skipping of the declaration stops
     * @return parsed reference to the schema
     * @throws ZException if parsing fails
     */
     static PreSchema skipDeclaration(String schemaName, final Token token)
         throws ZException {
         // The declaration body is skipped, up to the given token, before the schema is
         // registered.
         Parser.ignoreCommentaryUpto(token);
         PreSchema now = new PreSchema();
         // Registering under the name lets later references to the schema resolve to this object.
         allSchemaNamesNowIncludes(now, schemaName);
         return now;
     }

    /**
     * Converts to SAL file.
     * Converts the name and includes this schema in the SAL file.
     * @param aSAL file to receive text
     * @throws ConvertionException if convertion fails
     */
    @Override
    void convertTo(SAL aSAL)
        throws ConvertionException {
        // The name is converted before the schema is included so it can be written by name.
        this.convertNameToSAL();
        aSAL.includesSchema(this);
    }

    /**
     * Outputs as a comment noting that it is not exported.
     * @throws SALException if output fails
     */
    @Override
    void outputDefinitionAsSAL()
        throws SALException {
        // Only a comment line is written, marking the schema as not exported.
        Generator.outputSALLine("%%%'", this, "not exported");
    }
} // PreSchema{}
