/*
 * Authenticates users and changes passwords against the ER Server by writing a command element of
 * named string parameters, sending it with a transaction name prefix, and turning the reply into a
 * verifier result. Both request methods hand their reply to handleVerificationResponse. That
 * method maps server failure statuses through translateReason and rejects replies without a
 * dataset payload. Otherwise it reads user attributes into a SUCCESS result. The connection is
 * initialised once in the constructor, before any request method can use it.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.CredentialVerifierResult;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

public class ErsSecurityProvider implements SecurityProvider, ErsConstants
{
    /**
     * One connection per provider instance, used by every request this instance sends.
     */
    private final ErsConnection connection = new ErsConnection();


    public ErsSecurityProvider(String repositoryId)
    {
        // The repository id is bound here; the repositoryID arguments of the request methods are
        // never read when building a request.
        connection.init(repositoryId);
    }

    public CredentialVerifier.Result changePassword(final Urn repositoryID,
                                                    final Credentials existingCredentials,
                                                    final String newPassword)
    {
        //  Build the request XML...
        final ErsStream requestXml = new ErsStream(Element.COMMAND);
        // Each param element carries a name, the type "string" and a value; the params are written
        // in the order name, oldPassword, newPassword.
        requestXml.openElement(Element.PARAM);
        requestXml.writeAttribute(Attribute.NAME, "name");
        requestXml.writeAttribute(Attribute.TYPE, "string");
        requestXml.writeAttribute(Attribute.VALUE, existingCredentials.getUsername());
        requestXml.closeElement();
        requestXml.openElement(Element.PARAM);
        requestXml.writeAttribute(Attribute.NAME, "oldPassword");
        requestXml.writeAttribute(Attribute.TYPE, "string");
        requestXml.writeAttribute(Attribute.VALUE, existingCredentials.getPassword());
        requestXml.closeElement();
        requestXml.openElement(Element.PARAM);
        requestXml.writeAttribute(Attribute.NAME, "newPassword");
        requestXml.writeAttribute(Attribute.TYPE, "string");
        requestXml.writeAttribute(Attribute.VALUE, newPassword);
        requestXml.closeElement();
        // Closes the command element opened by the ErsStream constructor, so the text from
        // toString is a complete element that follows the transaction name and a colon.
        requestXml.closeElement();
        final String requestParameters = requestXml.toString();

        //  Send the request and get the response...
        final String response = connection.sendAndReceive(ErsConstants.Transaction.CHANGE_PASSWORD + ":" + requestParameters,
                                                          (String)null,
                                                          ErsConstants.ComputationalWeightEstimate.LIGHT_WEIGHT);

        // The reply is read exactly as for verify, so a successful change also returns the user
        // id, full name and username from the reply.
        return handleVerificationResponse(response);
    }

    /**
     * Always reports that no password is required.
     */
    public boolean getPasswordRequired(final Urn repositoryID)
    {
        // The repositoryID argument is ignored, so the answer is the same for every repository.
        return false;
    }

    public CredentialVerifier.Result verify(final Urn repositoryID,
                                            final Credentials credentials)
    {

        //  Build the request XML...
        final ErsStream requestXml = new ErsStream(Element.COMMAND);
        // Username and password are always sent; a third token param follows only when an SSO
        // token is present.
        requestXml.openElement(Element.PARAM);
        requestXml.writeAttribute(Attribute.NAME, "name");
        requestXml.writeAttribute(Attribute.TYPE, "string");
        requestXml.writeAttribute(Attribute.VALUE, credentials.getUsername());
        requestXml.closeElement();
        requestXml.openElement(Element.PARAM);
        requestXml.writeAttribute(Attribute.NAME, "password");
        requestXml.writeAttribute(Attribute.TYPE, "string");
        requestXml.writeAttribute(Attribute.VALUE, credentials.getPassword());
        requestXml.closeElement();
        // single sign on support
        if (credentials.getSsoToken() != null)
        {
            // Only null is tested, so an empty token string is still sent as a param.
            requestXml.openElement(Element.PARAM);
            requestXml.writeAttribute(Attribute.NAME, "token");
            requestXml.writeAttribute(Attribute.TYPE, "string");
            requestXml.writeAttribute(Attribute.VALUE, credentials.getSsoToken());
            requestXml.closeElement();
        }
        requestXml.closeElement();
        final String requestParameters = requestXml.toString();

        //  Send the request and get the response...
        final String response = connection.sendAndReceive(ErsConstants.Transaction.VERIFY_USER + ":" + requestParameters,
                                                          (String)null,
                                                          ErsConstants.ComputationalWeightEstimate.LIGHT_WEIGHT);

        return handleVerificationResponse(response);
    }

    /**
     * Handle the server verification result
     */
    private CredentialVerifier.Result handleVerificationResponse(String verificationResponse)
    {
        // Check that we received a response...
        if ( null == verificationResponse)
        {
            // A missing reply is logged and reported as FAILED_UNEXPECTED_EXCEPTION instead of
            // being thrown.
            LogSystem.error(getClass(), "Verification failure:  unexpected (null) response from server");
            return new CredentialVerifierResult(CredentialVerifier.Result.Status.FAILED_UNEXPECTED_EXCEPTION);
        }

        //  Extract the result of the request...
        final ErsServerResult serverResult = new ErsServerResult(verificationResponse);

        //  If our response indicated a failure, take the necessary action...
        if (serverResult.isFailure())
        {
            // The server status is taken before close; in ErsServerResult close has an empty body,
            // so this order does not affect the status read here.
            final ServerStatus serverStatus = serverResult.getServerStatus();
            serverResult.close();
            // The status id becomes a ServerException reason, which translateReason turns into a
            // verifier status; for example ACCOUNT_LOCKED_OUT ends as FAILED_ACCOUNT_LOCKED.
            final ServerException.Reason reason = ServerException.Reason.getReason(serverStatus.getStatId());
            final CredentialVerifier.Result.Status status = translateReason(reason);
            return new CredentialVerifierResult(status);
        }

        //  If we were successful, and the response doesn't contain the expected
        //  'DATASET' parent element, we have a problem...
        if (serverResult.getStatus() != ErsServerResult.Status.DATASET)
        {
            // Unexpected message from server
            LogSystem.error(getClass(), "Verification failure:  unexpected response from server: {0}",
                    serverResult.getStatus());
            // EMPTY_SUCCESS and OTHER also end here, so a success reply without a dataset is still
            // reported as a failure.
            return new CredentialVerifierResult(CredentialVerifier.Result.Status.FAILED_UNEXPECTED_EXCEPTION);
        }

        // So, we now have a DataSet element...
        // Successful result set contains information for the user, so extract and use it.
        String userId = null;
        // All fields start null, so any attribute missing from the reply, or a reply with no
        // USER_INFORMATION element, leaves the matching value null.
        String realName = null;
        String forename = null;
        String surname = null;
        String userFullname = null;
        String userName = null;
        
        // Walks the dataset's children; if several USER_INFORMATION elements appear, each one
        // overwrites the values, so the last one wins.
        XmlResultIterator iterator = serverResult.getChildIterator();
        while (iterator.hasElement())
        {
            final Element theElement = Element.getElement(iterator.getElementName());
            if (theElement != Element.USER_INFORMATION)
            {
                // Other elements are only logged, and the loop carries on to the next child.
                LogSystem.warn(getClass(), "Unexpected element in authentication verify response: {0}",
                                            theElement.getXmlTag());
            }
            else
            {
                userId = iterator.getAttribute(Attribute.USER_ID);
                realName = iterator.getAttribute(Attribute.REAL_NAME);
                forename = iterator.getAttribute(Attribute.TD_FORENAME);
                surname = iterator.getAttribute(Attribute.TD_SURNAME);
                userFullname = iterator.getAttribute(Attribute.USER_FULL_NAME);
                userName = iterator.getAttribute(Attribute.USERNAME);
            }
            // The advance runs in both branches; without it the loop would never end.
            iterator.getNext();
        }

        // Full name precedence: forename plus surname when both are non-empty, then realName, then
        // userFullname, then forename alone, then surname alone. If all are empty it stays null.
        // For example, forename "F" and surname "S" give "F S", while forename "F" with an empty
        // surname and realName "R" gives "R".
        String fullName = null;

        // use forename surname (TD users) if set
        if (forename != null && forename.length() > 0 &&
            surname != null && surname.length() > 0)
        {
            fullName = forename + " " + surname;
        }
        else if (realName != null && realName.length() > 0)
        {
            // else use real name.
            fullName = realName;
        }
        else if (userFullname != null && userFullname.length() > 0)
        {
            // if these fail then assume we are a local user.
            fullName = userFullname;
        }
        else if (forename != null && forename.length() > 0)
        {
            fullName = forename;
        }
        else if (surname != null && surname.length() > 0)
        {
            fullName = surname;
        }

        // Checked only when assertions are enabled; otherwise an empty or null userId goes into
        // the success result unchanged.
        assert (userId != null && (userId.length() > 0)) : "No userId supplied in verification result";

        // If we got this far, we've successfully read the USER_INFORMATION
        return new CredentialVerifierResult(CredentialVerifier.Result.Status.SUCCESS, userId, fullName, userName);
    }

    /**
     *  Called when the system is closed; does nothing.
     */
    public void close()
    {
    }

    /**
     *  Translates the ServerException.Reason value from the server into a SecurityProvider result.
     */
    private CredentialVerifier.Result.Status translateReason(final ServerException.Reason reason)
    {
        // Several distinct server reasons collapse to FAILED_BAD_CREDENTIALS, so callers cannot
        // tell them apart from the returned status.
        CredentialVerifier.Result.Status status;

        // Every case assigns status and breaks, so exactly one status is returned for each reason.
        switch (reason)
        {
            case NO_ID:
                status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
                break;

            case DUPLICATE_NAME:
                status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
                break;

            case FAILED_LOGIN:
                status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
                break;

            case PASSWORD_EXPIRED_NO_CHANGE:
                status = CredentialVerifier.Result.Status.FAILED_PASSWORD_EXPIRED_NO_CHANGE;
                break;

            case NEED_PASSWORD:
                status = CredentialVerifier.Result.Status.FAILED_PASSWORD_REQUIRED;
                break;

            case NO_SUCH_AGENT:
                status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
                break;

            case BAD_NAME:
                status = CredentialVerifier.Result.Status.FAILED_BAD_USERNAME;
                break;

            case DISABLED:
                status = CredentialVerifier.Result.Status.FAILED_LOGIN_DISABLED;
                break;

            case NO_ACCOUNT_WITH_MATCHING_LOGIN:
                status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
                break;

            case NONMANAGER_LOGINS_DISABLED:
                status = CredentialVerifier.Result.Status.FAILED_LOGIN_DISABLED;
                break;

            // Both password policy reasons, too short and no good, give FAILED_PASSWORD_POLICY.
            case PASSWORD_TOO_SHORT:
                status = CredentialVerifier.Result.Status.FAILED_PASSWORD_POLICY;
                break;

            case PASSWORD_NO_GOOD:
                status = CredentialVerifier.Result.Status.FAILED_PASSWORD_POLICY;
                break;

            // The only reason mapped to a success status: the login is accepted but a password
            // change is required.
            case PASSWORD_OK_NEEDS_CHANGED:
                status = CredentialVerifier.Result.Status.SUCCESS_PASSWORD_CHANGE_REQUIRED;
                break;

            // A directory service outage is reported as an unavailable provider rather than as bad
            // credentials.
            case TDS_UNAVAILABLE:
                status = CredentialVerifier.Result.Status.FAILED_PROVIDER_UNAVAILABLE;
                break;

            case ACCOUNT_LOCKED_OUT:
                status = CredentialVerifier.Result.Status.FAILED_ACCOUNT_LOCKED;
                break;

            case LOGIN_FAILED:
                status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
                break;

            case LOGIN_INFO_REQUIRED:
                status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
                break;

            // Any reason without a case gives FAILED_UNEXPECTED_EXCEPTION; the assertion fails
            // only when assertions are enabled, otherwise the status is returned quietly.
            default:
                status = CredentialVerifier.Result.Status.FAILED_UNEXPECTED_EXCEPTION;
                assert false : "unknown exception received from server:" + reason;
                break;
        }
        return status;
    }
}
