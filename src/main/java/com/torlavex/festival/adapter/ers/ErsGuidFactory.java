/*
 * Supplies ERS guids to the GuidFactory framework: the can* checks decide whether a guid string, a
 * guid or a URN belongs to this repository type, and the remaining overrides build or derive
 * guids. Nearly all of the work is delegated to static ErsGuidHelper methods. Version amending is
 * the exception: it goes through one shared ErsGuidHelper instance, which is also what
 * getGuidTypeHelperImpl returns. Comment, discussion and module guids are built from a module
 * index that is first read from the prototype guid.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.ErsGuidHelper;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * Creates GUIDs for ERS Objects
 * 
 */
public class ErsGuidFactory extends GuidFactory {

    /**
     * Created once in the static initializer and shared by all instances; it is returned for every
     * guid, whatever the guid.
     */
    static GuidHelper guidHelper;

    static {
        guidHelper = new ErsGuidHelper();
    }

    @Override
    protected boolean canCreate(String guid) {
        if (guid == null)
            return false;
        // Only strings starting with "AB", compared case-sensitively, are claimed, and null is
        // refused.
        return guid.startsWith("AB");
    }

    @Override
    protected boolean canMake(Guid repositoryGuid) {
        if (repositoryGuid == null)
            return false;
        // Only ErsGuid instances, including subclasses, are accepted.
        if (repositoryGuid instanceof ErsGuid)
            return true;
        return false;
    }

    @Override
    protected boolean canMake(Urn repositoryIndicatorUrn) {
        if (repositoryIndicatorUrn == null)
            return false;

        String repositoryId = repositoryIndicatorUrn.getRepositoryId();
        // A repository id starting with "ers-" is accepted without consulting configuration, e.g.
        // "ers-main".
        if (repositoryId.startsWith("ers-"))
            return true;

        // For any other id, the repository type recorded in configuration decides, and only the
        // ERS type of Configuration.RepositoryType is accepted.
        Configuration config = ConfigurationImpl.getInstance();
        Configuration.RepositoryType type = config.getRepositoryType(repositoryId);
        if (Configuration.RepositoryType.DOORS_ERS == type)
            return true;

        return false;
    }

    @Override
    protected Guid makeGuidImpl(String guidString) {
        return new ErsGuid(guidString);
    }

    @Override
    public Guid createCommentGuidImpl(Guid prototypeGuid) {
        // The module index is read from the prototype and passed back together with it to build
        // the comment guid.
        String moduleIndex = ErsGuidHelper.getModuleIndex(prototypeGuid);
        return ErsGuidHelper.createCommentGuid(prototypeGuid, moduleIndex);
    }

    @Override
    public Guid createDiscussionGuidImpl(Guid prototypeGuid) {
        String moduleIndex = ErsGuidHelper.getModuleIndex(prototypeGuid);
        return ErsGuidHelper.createDiscussionGuid(prototypeGuid, moduleIndex);
    }

    @Override
    public Guid createDiscussionsObjectSetGuidImpl(Guid prototypeGuid) {
        // The set guid is built with the set helper, so it differs from a single discussion guid
        // for the same prototype.
        return ErsGuidHelper.deriveDiscussionsObjectSetGuid(prototypeGuid);
    }

    @Override
    public Guid makeCommentGuidImpl(Urn repositoryUrn, String moduleIndex, String absNo,
            String objectTypeIdentifier) {
        return ErsGuidHelper.makeCommentGuid(repositoryUrn, moduleIndex, absNo, objectTypeIdentifier);
    }

    @Override
    public Guid makeDiscussionGuidImpl(Urn repositoryUrn, String moduleIndex, String absNo,
            String objectTypeIdentifier) {
        return ErsGuidHelper.makeDiscussionGuid(repositoryUrn, moduleIndex, absNo, objectTypeIdentifier);
    }

    @Override
    public Guid deriveCommentSetGuidImpl(Guid prototypeGuid) {
        return ErsGuidHelper.deriveCommentsSetGuid(prototypeGuid);
    }

    /**
     * Calls the same helper as createDiscussionsObjectSetGuidImpl.
     */
    @Override
    public Guid deriveDiscussionsObjectSetGuidImpl(Guid prototypeGuid) {
        return ErsGuidHelper.deriveDiscussionsObjectSetGuid(prototypeGuid);
    }

    @Override
    protected Guid deriveDiscussionsObjectSetLocatorGuidImpl(Guid prototypeGuid) {
        return ErsGuidHelper.deriveDiscussionsObjectSetLocatorGuid(prototypeGuid);
    }

    @Override
    protected Guid deriveVersionAmendedGuidImpl(Guid guid, long version) {
        // Unlike the other derivations, this goes through the shared helper instance rather than a
        // static call.
        return guidHelper.deriveVersionAmendedGuidImpl(guid, version);
    }

    @Override
    public Guid deriveDiscussionIndicatorMapGuidImpl(Guid prototypeGuid) {
        return ErsGuidHelper.deriveDiscussionsIndicatorMapGuid(prototypeGuid);
    }

    @Override
    protected Guid makeObjectGuidImpl(Guid repositoryGuid, String moduleIndex, String absNo) {
        return ErsGuidHelper.makeObjectGuid(repositoryGuid, moduleIndex, absNo);
    }

    @Override
    protected Guid makeObjectGuidImpl(Guid moduleGuid, Integer absoluteNo) {
        // The module guid must be an ErsGuid, or the cast throws ClassCastException; the object
        // guid is taken from it for the given absolute number.
        return ((ErsGuid) moduleGuid).getObject(absoluteNo);
    }

    @Override
    public GuidHelper getGuidTypeHelperImpl(Guid guid) {
        return guidHelper;
    }

    @Override
    protected Guid makeModuleGuidImpl(Guid prototypeGuid) {
        // Follows the same two steps as comments and discussions: read the module index, then
        // build from the prototype and that index.
        String moduleIndex = ErsGuidHelper.getModuleIndex(prototypeGuid);
        return ErsGuidHelper.makeModuleGuid(prototypeGuid, moduleIndex);
    }

}
