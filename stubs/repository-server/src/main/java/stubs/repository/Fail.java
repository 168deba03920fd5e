// Stand-in (see stubs/repository-server/run.sh and RepositoryServer): part of the program that answers for the repository servers.
package stubs.repository;

/**
 * Stand-in for the repository server (see RepositoryServer): a request the server refuses. It becomes a failure
 * Status carrying one of the status ids the adapter knows (ServerException.Reason in the data model).
 */
final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;

    static final String INVALID_DATA_STRUCTURE = "1210-001";
    static final String MISSING_PARAMETER = "1110-001";
    static final String INVALID_PARAMETER = "1110-002";
    static final String INVALID_COMMAND = "1110-005";
    static final String INVALID_INTEROP_MESSAGE = "1220-003";
    static final String INTERNAL_ERROR = "1650-000";
    static final String NODE_NOT_FOUND = "1661-001";
    static final String ATTRIBUTE_DEFINITION_NOT_FOUND = "1661-003";
    static final String ATTRIBUTE_TYPE_NOT_FOUND = "1661-004";
    static final String KIND_NOT_FOUND = "1661-005";
    static final String FILE_NOT_FOUND = "1661-014";
    static final String UNSUPPORTED_INTEROP_OPERATION = "1220-007";
    static final String BAD_STATE_VERIFIER = "1730-000";
    static final String FAILED_LOGIN = "1800-004";
    static final String BAD_NAME = "1800-008";
    static final String PASSWORD_TOO_SHORT = "1800-013";
    static final String LOGIN_FAILED = "1800-019";
    static final String CANNOT_EDIT_BASELINE = "1900-001";
    static final String INVALID_ATTRDEF = "1900-002";
    static final String UNMODIFIABLE_ATTRDEF = "1900-006";
    static final String VALUE_OUT_OF_RANGE = "1900-007";
    static final String ILLEGAL_VALUE = "1900-009";
    static final String INVALID_LOCK_ID = "1900-013";

    final String statId;

    Fail(String statId, String message) {
        super(message);
        this.statId = statId;
    }
}
