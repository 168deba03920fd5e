/*
 * Turns a URI, an optional local URI and a component name into a BaseDataChange subclass. The URIs
 * are first resolved to one Guid, the guid's type helper classifies it, and the first rule whose
 * guid kind and name both match picks the class, each built from the guid and the ERS sequence
 * string. canCreateDataChange runs the same seven rules but only answers yes or no, so a caller
 * can test inputs before createDataChange, which throws when nothing matches; the two rule chains
 * must stay in step.
 */
package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DcFactory;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.logging.LogSystem;

import static com.torlavex.festival.generalservices.dc.BaseDataChange.StateComponent.COMMENTS;
import static com.torlavex.festival.generalservices.dc.BaseDataChange.StateComponent.DISCUSSIONS;
import static com.torlavex.festival.generalservices.dc.BaseDataChange.StateComponent.STATE;
import static com.torlavex.festival.generalservices.dc.BaseDataChange.StateComponent.UNNAMED;

public class DcFactoryImpl implements DcFactory {

    public DcFactoryImpl() {
    }

    public BaseDataChange createDataChange(String uri,
                                           String ersSequence,
                                           String localUri,
                                           String name)
    {
        // Inputs are logged before the guid is resolved, so a parse failure in identifyGuid still
        // leaves them in the debug log.
        LogSystem.debug(DcFactoryImpl.class, "Creating a DC Object from: {0} {1} {2} {3}", new Object[]{uri, ersSequence, localUri, name});
        Guid objectGuid = identifyGuid(uri, localUri);
        GuidHelper gth = GuidFactory.getGuidTypeHelper(objectGuid);

        // for hierarchicalCaches
        if (gth.isGuidAnObject(objectGuid) && UNNAMED.is(name)) {
            // Rules are tried top to bottom and the first match returns; the guid kind alone is
            // not enough, e.g. an object guid named as DISCUSSIONS skips the first branch and
            // lands on the fourth.
            return new ObjectUnnamedDc(objectGuid, ersSequence);
        } else if (gth.isGuidAModule(objectGuid) && UNNAMED.is(name)) {
            return new DocumentUnnamedDc(objectGuid, ersSequence);
        } else if (gth.isGuidAContainer(objectGuid) && UNNAMED.is(name)) {
            return new ContainerUnnamedDc(objectGuid, ersSequence);
        } else if (gth.isGuidAnObject(objectGuid) && DISCUSSIONS.is(name)) {
            return new ObjectDiscussionsDc(objectGuid, ersSequence);
        } else if (gth.isGuidADiscussion(objectGuid) && COMMENTS.is(name)) {
            return new DiscussionCommentsDc(objectGuid, ersSequence);
        } else if (gth.isGuidADiscussion(objectGuid) && STATE.is(name)) {
            return new DiscussionStateDc(objectGuid, ersSequence);
        } else if (gth.isGuidALinkModule(objectGuid) && UNNAMED.is(name)) {
            return new LinkModuleUnnamedDc(objectGuid, ersSequence);
        }

        // if we reach here something is wrong
        LogSystem.error(DcFactoryImpl.class, "Failure Creating Data Change from: {0} {1} {2} {3}", new Object[]{uri, ersSequence, localUri, name});
        // No rule matched, so the error is logged and an unchecked exception thrown;
        // canCreateDataChange returns false for the same inputs.
        throw new RuntimeException("Cannot Create Data Change");
    }


    public boolean canCreateDataChange(String uri,
                                       String localUri,
                                       String name)
    {
        Guid objectGuid = identifyGuid(uri, localUri);
        GuidHelper gth = GuidFactory.getGuidTypeHelper(objectGuid);

        // for hierarchicalCaches
        if (gth.isGuidAnObject(objectGuid) && UNNAMED.is(name)) {
            return true;
        } else if (gth.isGuidAModule(objectGuid) && UNNAMED.is(name)) {
            return true;
        } else if (gth.isGuidAContainer(objectGuid) && UNNAMED.is(name)) {
            return true;
        } else if (gth.isGuidAnObject(objectGuid) && DISCUSSIONS.is(name)) {
            return true;
        } else if (gth.isGuidADiscussion(objectGuid) && COMMENTS.is(name)) {
            return true;
        } else if (gth.isGuidADiscussion(objectGuid) && STATE.is(name)) {
            return true;
        } else if (gth.isGuidALinkModule(objectGuid) && UNNAMED.is(name)) {
            return true;
        }

        return false;
    }


    private static Guid identifyGuid(String uri, String localUri) {
        Guid objectGuid;

        // A missing localUri means uri is already a full guid string, and a missing uri means
        // localUri is; only when both are present is uri read as a module guid and localUri as an
        // absolute number.
        if (localUri == null) {
            objectGuid = GuidFactory.makeGuid(uri);

        } else if (uri == null) {
            objectGuid = GuidFactory.makeGuid(localUri);

        } else {
            objectGuid = calculateGuidFrom(uri, localUri);
        }

        return objectGuid;
    }


    /**
     * Calculates a GUID object from the given module object GUID
     * and absolute number string.
     *
     *
     * @param moduleGuidStr     The object's module object GUID string.
     * @param absoluteNumberStr The object's absolute number string.
     *
     * @return The new object GUID.
     */
    protected static Guid
            calculateGuidFrom(String moduleGuidStr, String absoluteNumberStr)
    {
        // Integer.decode honours radix prefixes: "42" gives 42, "0x1A" gives 26 and "010" gives 8
        // as octal; a non-numeric string throws NumberFormatException.
        Integer absoluteNumber =
                Integer.decode(absoluteNumberStr);
        Guid moduleGuid = GuidFactory.makeGuid(moduleGuidStr);

        return GuidFactory.makeObjectGuid(moduleGuid, absoluteNumber);
    }
}
