package com.torlavex.festival.adapter.ers.identity;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Answers questions about ERS guids from their string form (see {@link ErsGuid}), and derives the guids of
 * discussions, comments and their sets from the guids of the items they belong to.
 */
@ThreadSafe
@Immutable
public class ErsGuidHelper implements GuidHelper {

    /**
     * Captures the digits before the first 'X' or 'C': "12X5" gives "12", "XI" gives "".
     */
    private static final Pattern DISCUSSIONS_OWNER = Pattern.compile("([0-9]*)[XC].*");

    /**
     * Null throws InternalException; a Guid of another class is reparsed from its string, which
     * must then be in ERS form.
     */
    static ErsGuid ers(Guid guid) {
        if (guid == null) {
            throw new InternalException(InternalException.Reason.INVALID_GUID, "null");
        }
        return guid instanceof ErsGuid ? (ErsGuid) guid : new ErsGuid(guid.toString());
    }

    private static boolean isModuleOf(Guid guid, char type) {
        ErsGuid g = ers(guid);
        return g.getItem() == null && g.getModuleType() == type;
    }

    /**
     * Only a plain absolute number counts; links, discussions, comments and definitions are not
     * objects.
     */
    public boolean isGuidAnObject(Guid guid) {
        String item = ers(guid).getItem();
        return item != null && ErsGuid.OBJECT_ITEM.matcher(item).matches();
    }

    public boolean isGuidADiscussion(Guid guid) {
        String item = ers(guid).getItem();
        // Matches "12X5", "X5" and the not yet stored "12X"; comments and sets such as "12XS" do
        // not match.
        return item != null && ErsGuid.DISCUSSION_ITEM.matcher(item).matches();
    }

    public boolean isGuidAModule(Guid guid) {
        return isModuleOf(guid, ErsGuid.DOCUMENT);
    }

    public boolean isGuidAFolder(Guid guid) {
        return isModuleOf(guid, ErsGuid.FOLDER);
    }

    public boolean isGuidADatabaseRoot(Guid guid) {
        return isModuleOf(guid, ErsGuid.DATABASE);
    }

    /**
     * The database root, folders, projects and documents hold other items; link modules do not count.
     */
    public boolean isGuidAContainer(Guid guid) {
        ErsGuid g = ers(guid);
        return g.getItem() == null && g.getModuleType() != ErsGuid.LINK_MODULE;
    }

    public boolean isGuidALinkModule(Guid guid) {
        return isModuleOf(guid, ErsGuid.LINK_MODULE);
    }

    /**
     * Items of a document and of one of its baselines are in different modules.
     */
    public boolean areBothInSameModule(Guid guid, Guid otherGuid) {
        return ers(guid).getModuleGuid().equals(ers(otherGuid).getModuleGuid());
    }

    /**
     * The increment is added to the prototype's version: "AB1-M4:3" plus 2 gives "AB1-M4:5", the
     * live "AB1-M4" plus 1 gives "AB1-M4:1", and a sum of 0 gives the live guid.
     */
    public Guid deriveVersionAmendedGuidImpl(Guid prototypeGuid, long versionToIncrementBy) {
        long version = prototypeGuid.getVersion() + versionToIncrementBy;
        return new ErsGuid(ers(prototypeGuid).getLiveGuid() + ":" + Long.toHexString(version));
    }

    public Guid getLinkTargetModuleGuid(Guid guid) {
        return ers(guid).getSynthesisedLinkTarget().getModuleGuid();
    }

    public int getLinkTargetAbsoluteNumber(Guid guid) {
        // The link pattern limits the item to digits, but a number beyond int range makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(ers(guid).getSynthesisedLinkTarget().getItem());
    }

    public Guid getLinkSourceModuleGuid(Guid guid) {
        return ers(guid).getSynthesisedLinkSource().getModuleGuid();
    }

    public int getLinkSourceAbsoluteNumber(Guid guid) {
        return Integer.parseInt(ers(guid).getSynthesisedLinkSource().getItem());
    }

    /**
     * @return the database id the guid carries, which is a repository's databaseId setting
     */
    public String getDatabaseId(Guid guid) {
        return ers(guid).getDatabaseId();
    }

    /**
     * @return the view's number for a view guid, else null
     */
    public String getViewId(Guid guid) {
        String item = ers(guid).getItem();
        return item != null && item.matches("V[0-9]+") ? item.substring(1) : null;
    }

    /**
     * A baseline is a document guid that carries a version.
     */
    public boolean isGuidABaseline(Guid guid) {
        return isGuidAModule(guid) && guid.isVersioned();
    }

    /**
     * @return the index of the guid's module within its database, e.g. "4"
     */
    public static String getModuleIndex(Guid guid) {
        return ers(guid).getModuleIndex();
    }

    /**
     * @return the part before the item's discussion marker: "" for the module itself or an absolute number
     */
    private static String owner(ErsGuid guid) {
        // No item gives "", "12" gives "12", "12X5" or "12C9" give "12", "X5" gives "". Kinds,
        // attributes, views and links throw INVALID_GUID.
        String item = guid.getItem();
        if (item == null) {
            return "";
        }
        Matcher m = DISCUSSIONS_OWNER.matcher(item);
        if (ErsGuid.OBJECT_ITEM.matcher(item).matches()) {
            return item;
        }
        if (m.matches()) {
            return m.group(1);
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, guid);
    }

    private static ErsGuid inModule(Guid prototypeGuid, String moduleIndex, String item) {
        ErsGuid g = ers(prototypeGuid);
        // Database, module type and version come from the prototype; only the module index is the
        // caller's.
        return new ErsGuid(ErsGuid.TYPE_PREFIX + g.getDatabaseId() + "-" + g.getModuleType() + moduleIndex + "-" + item
                + g.versionSuffix());
    }

    /**
     * @return the guid of a discussion not yet stored, on the item the prototype names
     */
    public static Guid createDiscussionGuid(Guid prototypeGuid, String moduleIndex) {
        // E.g. prototype "AB1-M4-12X5" with index "4" gives "AB1-M4-12X"; createCommentGuid gives
        // "AB1-M4-12C" the same way.
        return inModule(prototypeGuid, moduleIndex, owner(ers(prototypeGuid)) + "X");
    }

    /**
     * @return the guid of a comment not yet stored, on the item the prototype (a discussion) belongs to
     */
    public static Guid createCommentGuid(Guid prototypeGuid, String moduleIndex) {
        return inModule(prototypeGuid, moduleIndex, owner(ers(prototypeGuid)) + "C");
    }

    /**
     * Makes the guid of a stored discussion from the numbers the server reports. A module index may carry its type
     * letter ("P3"); a bare number is a document's. An empty absolute number means the module itself.
     */
    public static Guid makeDiscussionGuid(Urn repositoryUrn, String moduleIndex, String absoluteNumber,
            String discussionId) {
        // A null absolute number becomes "", putting the discussion on the module itself, e.g.
        // item "X5".
        return fromRepository(repositoryUrn, moduleIndex, nullToEmpty(absoluteNumber) + "X" + discussionId);
    }

    /**
     * Makes the guid of a stored comment, as makeDiscussionGuid does.
     */
    public static Guid makeCommentGuid(Urn repositoryUrn, String moduleIndex, String absoluteNumber, String commentId) {
        return fromRepository(repositoryUrn, moduleIndex, nullToEmpty(absoluteNumber) + "C" + commentId);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The result carries no version, so it always names the live item. A repository without a
     * databaseId setting throws INVALID_URN.
     */
    private static Guid fromRepository(Urn repositoryUrn, String moduleIndex, String item) {
        String databaseId = ConfigurationImpl.getInstance().getRepositoryUrnDetails(repositoryUrn)
                .get(Configuration.REPOSITORY_DATABASE_ID);
        if (databaseId == null) {
            throw new InternalException(InternalException.Reason.INVALID_URN, repositoryUrn);
        }
        return new ErsGuid(ErsGuid.TYPE_PREFIX + databaseId + "-" + module(moduleIndex) + "-" + item);
    }

    private static String module(String moduleIndex) {
        // "4" becomes "M4" and "P3" stays; an empty index makes charAt throw
        // StringIndexOutOfBoundsException.
        return Character.isDigit(moduleIndex.charAt(0)) ? ErsGuid.DOCUMENT + moduleIndex : moduleIndex;
    }

    /**
     * @return the guid of the set of comments of a stored discussion
     */
    public static Guid deriveCommentsSetGuid(Guid discussionGuid) {
        ErsGuid g = ers(discussionGuid);
        // Only a stored discussion, one with an id, is accepted: "12X5" and "X5" pass, "12X" does
        // not.
        if (g.getItem() == null || !g.getItem().matches("[0-9]*X[0-9]+")) {
            throw new InternalException(InternalException.Reason.INVALID_GUID, discussionGuid);
        }
        // E.g. "AB1-M4-12X5:2" gives "AB1-M4-12X5CS:2".
        return new ErsGuid(g.getLiveGuid() + "CS" + g.versionSuffix());
    }

    /**
     * @return the guid of the set of discussions on the item
     */
    public static Guid deriveDiscussionsObjectSetGuid(Guid prototypeGuid) {
        ErsGuid g = ers(prototypeGuid);
        // The owner is kept: "AB1-M4-12C9" and "AB1-M4-12" both give "AB1-M4-12XS".
        return inModule(g, g.getModuleIndex(), owner(g) + "XS");
    }

    /**
     * @return the guid of the locator of the set of discussions on the item
     */
    public static Guid deriveDiscussionsObjectSetLocatorGuid(Guid prototypeGuid) {
        ErsGuid g = ers(prototypeGuid);
        return inModule(g, g.getModuleIndex(), owner(g) + "XL");
    }

    /**
     * @return the guid of the discussion indicators of the item's document
     */
    public static Guid deriveDiscussionsIndicatorMapGuid(Guid prototypeGuid) {
        ErsGuid g = ers(prototypeGuid);
        // The item is dropped, so every item of "AB1-M4" gives "AB1-M4-XI".
        return inModule(g, g.getModuleIndex(), "XI");
    }

    /**
     * @return the guid of the object with this absolute number in document moduleIndex of the guid's database
     */
    public static Guid makeObjectGuid(Guid repositoryGuid, String moduleIndex, String absoluteNumber) {
        ErsGuid g = ers(repositoryGuid);
        // No version is carried over, so the result is a live object even when the given guid is a
        // baseline's.
        return new ErsGuid(ErsGuid.TYPE_PREFIX + g.getDatabaseId() + "-" + module(moduleIndex) + "-" + absoluteNumber);
    }

    /**
     * @return the guid of module moduleIndex, of the prototype's type and version
     */
    public static Guid makeModuleGuid(Guid prototypeGuid, String moduleIndex) {
        ErsGuid g = ers(prototypeGuid);
        // The prototype's module type is kept, so a folder prototype yields a folder guid, not a
        // document's.
        return new ErsGuid(ErsGuid.TYPE_PREFIX + g.getDatabaseId() + "-" + g.getModuleType() + moduleIndex
                + g.versionSuffix());
    }
}
