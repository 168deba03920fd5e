// Stand-in (see stubs/repository-server/run.sh and RepositoryServer): part of the program that answers for the repository servers.
package stubs.repository;

import static stubs.repository.Xml.child;
import static stubs.repository.Xml.children;
import static stubs.repository.Xml.el;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import stubs.repository.Repository.AttrDef;
import stubs.repository.Repository.AttrType;
import stubs.repository.Repository.KindDef;
import stubs.repository.Repository.Lock;
import stubs.repository.Repository.Node;
import stubs.repository.Repository.User;
import stubs.repository.Xml.El;

/**
 * Stand-in for the repository server (see RepositoryServer and DrxServer): answers one DRX transaction of the older
 * adapter (adapter.drx) from the "xt-" copy of the sample repository, in the reply shapes its result and builder classes
 * read (&lt;DRX&gt;&lt;ResultSet&gt;payload&lt;/ResultSet&gt;&lt;/DRX&gt;). It serves reading (the database, the
 * type system, trees and nodes), node locks and value changes (ModifyNode in a CompoundCommand); any other
 * transaction gets a failure Status.
 * <p>
 * Guids are the adapter's XtGuids, 32 characters: "AAXT-", a letter for the item (D F P M for the database, folders,
 * projects and documents, O for objects, K A T for kinds, attribute definitions and attribute types), the 4
 * character database id (characters 6 to 9, which XtGuid.getDatabaseId reads), "-", the module index in 4 digits,
 * "-", the object's absolute number or the type item's id in 5 digits (0 for a module), then the item's version in
 * 11 characters of URL-safe base 64 (Base64.decodeToLong). Items read from the data file are at version 1; each
 * change of an item's values makes its next version.
 * <p>
 * The adapter knows no STRING or USERNAME type: the copy serves both as TEXT. Link modules have no kind in the data
 * file and are left out, as are links.
 */
final class DrxHandler {

    static final String NODE_LOCKED = "1520-005";
    static final String NODE_NOT_LOCKED = "1520-006";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final Pattern GUID = Pattern.compile("AAXT-([DFPMOKAT])(.{4})-([0-9]{4})-([0-9]{5})[-_0-9A-Za-z]{11}");

    private final Repository repo;
    /** versions above 1 of the items changed since the server started */
    private final Map<Node, Integer> versions = new HashMap<>();

    DrxHandler(Repository repo) {
        this.repo = repo;
    }

    /** Answers the transaction the request's DRX-RequestType header names, for the session's user. */
    String handle(String transaction, String body, String sessionId, User user) {
        try {
            Element root = body.trim().isEmpty() ? null : Xml.parse(body);
            switch (transaction == null ? "" : transaction) {
                case "Ping":
                    return ErsHandler.success();
                case "GetDatabaseRootNodes":
                    return ErsHandler.reply(el("DatabaseRootNodes").a("home", guid(repo.root)));
                case "GetHomeDatabaseBaseInformation":
                    return homeDatabaseBaseInformation();
                case "GetServerBaseInformation":
                    return serverBaseInformation(root);
                case "GetServerKindSet":
                case "GetServerAttributeDefinitionSet":
                case "GetServerAttributeTypeSet":
                    checkRoot(root);
                    return ErsHandler.reply(serverSet(transaction));
                case "GetKinds":
                case "GetAttributeDefinitions":
                case "GetAttributeTypes":
                    return types(transaction, root);
                case "GetDepthLimitedTree":
                    return tree(root);
                case "GetNodes":
                    return nodes(root);
                case "LockNodes":
                    return lock(root, sessionId, user);
                case "ReleaseLocks":
                    return release(root, sessionId);
                case "CompoundCommand":
                    return compound(root, sessionId, user);
                default:
                    throw new Fail(Fail.UNSUPPORTED_INTEROP_OPERATION, "Transaction not served: " + transaction);
            }
        } catch (Fail f) {
            return ErsHandler.failure(f.statId, f.getMessage());
        } catch (RuntimeException e) {
            return ErsHandler.failure(Fail.INTERNAL_ERROR, e.toString());
        }
    }

    /** Ends a session: the locks it holds are released. */
    String closeSession(String sessionId) {
        repo.locks.values().removeIf(l -> l.sessionId.equals(sessionId));
        return ErsHandler.success();
    }

    // ----- guids -----

    private String guid(char item, int module, int number, long version) {
        char[] encoded = new char[11];
        for (int i = encoded.length - 1; i >= 0; i--, version >>>= 6) {
            encoded[i] = ALPHABET.charAt((int) (version & 63));
        }
        return String.format("AAXT-%c%s-%04d-%05d", item, repo.databaseId, module, number) + new String(encoded);
    }

    String guid(Node n) {
        int version = versions.getOrDefault(n, 1);
        return n.type == 'O' ? guid('O', n.document.index, n.absNo, version) : guid(n.type, n.index, 0, version);
    }

    private String kindGuid(KindDef k) {
        return guid('K', repo.root.index, k.id, 1);
    }

    private String defGuid(AttrDef d) {
        return guid('A', repo.root.index, d.id, 1);
    }

    private String typeGuid(AttrType t) {
        return guid('T', repo.root.index, t.id, 1);
    }

    /** @return the key of the item's locks: its guid less the version, XtGuid's object id */
    private static String objectId(String guid) {
        return guid.substring(0, 21);
    }

    /** @return the guid's item letter, module index and number; NODE_NOT_FOUND for a guid not of this database */
    private Matcher parse(String guid) {
        Matcher m = GUID.matcher(guid == null ? "" : guid);
        if (!m.matches() || !m.group(2).equals(repo.databaseId)) {
            throw new Fail(Fail.NODE_NOT_FOUND, "No item " + guid);
        }
        return m;
    }

    /** @return the module or object the guid names, whatever its version */
    private Node resolve(String guid) {
        Matcher m = parse(guid);
        char item = m.group(1).charAt(0);
        Node module = repo.modules.get(Integer.parseInt(m.group(3)));
        Node n = module == null ? null : item == 'O' ? module.objects.get(Integer.parseInt(m.group(4)))
                : module.type == item && Integer.parseInt(m.group(4)) == 0 ? module : null;
        if (n == null) {
            throw new Fail(Fail.NODE_NOT_FOUND, "No item " + guid);
        }
        return n;
    }

    /** @return the kind, attribute definition or attribute type the guid names, as the letter says */
    private Object resolveType(String guid, char item, String notFound) {
        Matcher m = GUID.matcher(guid == null ? "" : guid);
        Integer id = m.matches() && m.group(2).equals(repo.databaseId) && m.group(1).charAt(0) == item
                ? Integer.valueOf(m.group(4)) : null;
        Object found = id == null ? null
                : item == 'K' ? repo.kinds.get(id) : item == 'A' ? repo.definitions.get(id) : repo.types.get(id);
        if (found == null) {
            throw new Fail(notFound, "No type item " + guid);
        }
        return found;
    }

    // ----- the database and its type system -----

    private String homeDatabaseBaseInformation() {
        // The database comes without its attributes: the adapter reads them by their definitions' names, which it
        // has not read yet at this point.
        return ErsHandler.dataSet(List.of(el("ServerAttributeTypeSet").add(serverSet("GetServerAttributeTypeSet")),
                el("ServerAttributeDefinitionSet").add(serverSet("GetServerAttributeDefinitionSet")),
                el("ServerKindSet").add(serverSet("GetServerKindSet")), el("RootNode").add(object(repo.root, false))));
    }

    private void checkRoot(Element root) {
        Element parameters = root == null ? null : child(root, "Parameters");
        if (parameters == null || resolve(parameters.getAttribute("root")) != repo.root) {
            throw new Fail(Fail.NODE_NOT_FOUND, "Not the database root");
        }
    }

    private String serverBaseInformation(Element root) {
        checkRoot(root);
        El properties = el("ServerProperties").a("modifiedOnDefn", defGuid(repo.definitionByName("_Modified On")));
        String[][] roles = { { "databaseKind", "_Database" }, { "folderKind", "_Folder" },
                { "projectKind", "_Project" }, { "documentKind", "_Document" }, { "informationKind", "Object" },
                { "linkKind", "_Link" } };
        for (String[] role : roles) {
            properties.a(role[0], kindGuid(repo.kindByTag(role[1])));
        }
        return ErsHandler.dataSet(List.of(properties));
    }

    /** The guids of the server's kinds, attribute definitions or attribute types. */
    private El serverSet(String transaction) {
        El set;
        switch (transaction) {
            case "GetServerKindSet":
                set = el("KindSet");
                repo.kinds.values().forEach(k -> set.add(el("KindID").a("guid", kindGuid(k))));
                break;
            case "GetServerAttributeDefinitionSet":
                set = el("AttributeDefinitionSet");
                repo.definitions.values().forEach(d -> set.add(el("AttributeDefinitionID").a("guid", defGuid(d))));
                break;
            default:
                set = el("AttributeTypeSet");
                repo.types.values().forEach(t -> set.add(el("AttributeTypeID").a("guid", typeGuid(t))));
        }
        return set;
    }

    private String types(String transaction, Element root) {
        String set = transaction.equals("GetKinds") ? "KindSet"
                : transaction.equals("GetAttributeDefinitions") ? "AttributeDefinitionSet" : "AttributeTypeSet";
        Element dataSet = root == null ? null : child(root, "DataSet");
        Element list = dataSet == null ? null : child(dataSet, set);
        if (list == null) {
            throw new Fail(Fail.MISSING_PARAMETER, "Missing " + set);
        }
        El result = el(set);
        for (Element id : children(list)) {
            String guid = id.getAttribute("guid");
            if (set.equals("KindSet")) {
                result.add(kind((KindDef) resolveType(guid, 'K', Fail.KIND_NOT_FOUND)));
            } else if (set.equals("AttributeDefinitionSet")) {
                result.add(attributeDefinition((AttrDef) resolveType(guid, 'A', Fail.ATTRIBUTE_DEFINITION_NOT_FOUND)));
            } else {
                result.add(attributeType((AttrType) resolveType(guid, 'T', Fail.ATTRIBUTE_TYPE_NOT_FOUND)));
            }
        }
        return ErsHandler.dataSet(List.of(result));
    }

    private static String fundamentalType(AttrType t) {
        return t.fundamental.equals("STRING") || t.fundamental.equals("USERNAME") ? "TEXT" : t.fundamental;
    }

    private El attributeType(AttrType t) {
        El e = el("AttributeType").a("guid", typeGuid(t)).a("displayName", t.name)
                .a("fundamentalType", fundamentalType(t)).a("almType", t.almType);
        if (!t.entries.isEmpty()) {
            boolean multi = repo.definitions.values().stream().anyMatch(d -> d.type == t && d.multi);
            El enumeration = el("Enumeration").a("baseType", "Text").a("multiValue", multi);
            int sortOrder = 0, nextIndex = 0;
            for (Map.Entry<Integer, String> entry : t.entries.entrySet()) {
                enumeration.add(el("EnumEntry").a("value", entry.getValue()).a("index", entry.getKey())
                        .a("sortOrder", sortOrder++));
                nextIndex = Math.max(nextIndex, entry.getKey() + 1);
            }
            e.add(el("AttributeTypeConstructor").a("description", t.name).add(enumeration.a("nextIndex", nextIndex)));
        }
        return e;
    }

    /** The type's range is the definition's: the adapter reads it there. */
    private El attributeDefinition(AttrDef d) {
        return el("AttributeDefinition").a("guid", defGuid(d)).a("displayName", d.name)
                .a("description", d.description).a("system", d.system).a("isSystemMaintained", d.systemMaintained)
                .a("private", false).a("history", true).a("inherits", false).a("attributeTypeID", typeGuid(d.type))
                .a("maximum", d.type.maximum).a("minimum", d.type.minimum);
    }

    /** Every kind here is a base kind, its own parent and base. */
    private El kind(KindDef k) {
        String guid = kindGuid(k);
        El ids = el("AttributeDefinitionIDSet");
        for (AttrDef d : k.definitions) {
            ids.add(el("AttributeDefinitionID").a("guid", defGuid(d)).a("isRemovable", false));
        }
        return el("Kind").a("guid", guid).a("parentKindID", guid).a("baseKindID", guid).a("displayName", k.name)
                .a("system", true).a("private", false).a("xmlTagName", k.tag)
                .a("primaryAttributeGuid", defGuid(k.primary)).add(ids);
    }

    // ----- hierarchy objects -----

    /** The element the adapter's hierarchy object builder reads for a module or an object. */
    private El object(Node n, boolean withAttributes) {
        El e = el(Repository.kindTag(n.type)).a("guid", guid(n)).a("kindID", kindGuid(n.kind));
        if (n.parent != null) {
            e.a("parentID", guid(n.parent));
        }
        if (n.type == 'O') {
            e.a("containerID", guid(n.document)).a("absoluteNumber", n.absNo)
                    .a("childSequence", ErsHandler.visibleChildren(n.parent).indexOf(n) + 1);
        }
        if (withAttributes) {
            El attributes = el("Attributes");
            for (AttrDef d : n.kind.definitions) {
                String value = d.name.equals("_Paragraph Number") && n.type == 'O' ? ErsHandler.paragraphNumber(n)
                        : n.values.get(d.id);
                attributes.add(el("Attribute").a("attributeDefinitionID", defGuid(d)).a("undefined", value == null)
                        .a("value", value).a("plainValue", value));
            }
            e.add(attributes);
        }
        El childList = el("Children");
        for (Node c : ErsHandler.visibleChildren(n)) {
            childList.add(el(Repository.kindTag(c.type)).a("guid", guid(c)));
        }
        return e.add(childList);
    }

    private String tree(Element root) {
        Element parameters = root == null ? null : child(root, "Parameters");
        if (parameters == null || !parameters.hasAttribute("root") || !parameters.hasAttribute("level")) {
            throw new Fail(Fail.MISSING_PARAMETER, "GetDepthLimitedTree needs root and level");
        }
        List<El> list = new ArrayList<>();
        addTree(resolve(parameters.getAttribute("root")), Integer.parseInt(parameters.getAttribute("level")), list);
        return ErsHandler.dataSet(list);
    }

    private void addTree(Node n, int levels, List<El> list) {
        list.add(object(n, true));
        if (levels > 0) {
            for (Node c : ErsHandler.visibleChildren(n)) {
                addTree(c, levels - 1, list);
            }
        }
    }

    /** @return the Object elements of the request's DataSet, or of the element named inside it */
    private static List<Element> requestObjects(Element root, String inside) {
        Element list = root == null ? null : child(root, "DataSet");
        if (list != null && inside != null) {
            list = child(list, inside);
        }
        if (list == null) {
            throw new Fail(Fail.MISSING_PARAMETER, "Missing " + (inside == null ? "DataSet" : inside));
        }
        return children(list, "Object");
    }

    /** Asked for several items, missing ones are left out; when none is found the request fails. */
    private String nodes(Element root) {
        List<El> list = new ArrayList<>();
        Fail missing = null;
        for (Element o : requestObjects(root, null)) {
            try {
                list.add(object(resolve(o.getAttribute("guid")), true));
            } catch (Fail f) {
                missing = f;
            }
        }
        if (list.isEmpty() && missing != null) {
            throw missing;
        }
        return ErsHandler.dataSet(list);
    }

    // ----- locks and changes -----

    /** The refusal of a lock another session holds: the lock asked for, holding the existing one. */
    private El existingLock(Node n, Lock held) {
        return el("Lock").a("guid", guid(n)).add(el("ExistingLock").a("guid", guid(n)).a("type", "Node")
                .a("owner", held.user).a("date", held.lockedAt));
    }

    /** Node locks: the session's own lock is granted again, another session's is refused. */
    private String lock(Element root, String sessionId, User user) {
        El acquired = el("Acquired"), failed = el("Failed");
        for (Element o : requestObjects(root, "BulkLock")) {
            Node n = resolve(o.getAttribute("guid"));
            Lock held = repo.locks.get(objectId(guid(n)));
            if (held != null && !held.sessionId.equals(sessionId)) {
                failed.add(existingLock(n, held));
                continue;
            }
            if (held == null) {
                held = new Lock();
                held.lockId = "L" + repo.nextLockId++;
                held.sessionId = sessionId;
                held.user = user.name;
                held.lockedAt = Repository.now();
                repo.locks.put(objectId(guid(n)), held);
            }
            acquired.add(el("Lock").a("guid", guid(n)).a("type", "Node"));
        }
        return ErsHandler.dataSet(List.of(acquired, failed));
    }

    private String release(Element root, String sessionId) {
        El released = el("Released"), failed = el("Failed");
        for (Element o : requestObjects(root, "BulkUnlock")) {
            Node n = resolve(o.getAttribute("guid"));
            Lock held = repo.locks.get(objectId(guid(n)));
            if (held != null && !held.sessionId.equals(sessionId)) {
                failed.add(existingLock(n, held));
                continue;
            }
            repo.locks.remove(objectId(guid(n)));
            released.add(el("Lock").a("guid", guid(n)).a("type", "Node"));
        }
        return ErsHandler.dataSet(List.of(released, failed));
    }

    /** A change of an item's values asked for by ModifyNode: null values remove the attribute's value. */
    private static final class Change {
        Node node;
        final Map<AttrDef, String> values = new HashMap<>();
    }

    /**
     * Changes values (ModifyNode) of items the session has locked. Every command is checked before any is applied,
     * so a refused one leaves the repository as it was.
     */
    private String compound(Element root, String sessionId, User user) {
        Element sequence = root == null ? null : child(root, "CommandSequence");
        if (sequence == null) {
            throw new Fail(Fail.MISSING_PARAMETER, "Missing CommandSequence");
        }
        List<Element> commands = children(sequence, "Command");
        List<Change> changes = new ArrayList<>();
        for (Element c : commands) {
            if (!c.getAttribute("name").equals("ModifyNode")) {
                throw new Fail(Fail.INVALID_COMMAND, "Command not served by this server: " + c.getAttribute("name"));
            }
            Element dataSet = child(c, "DataSet");
            Element spec = dataSet == null ? null : child(dataSet, "Object");
            if (spec == null) {
                throw new Fail(Fail.MISSING_PARAMETER, "Missing the Object to modify");
            }
            changes.add(change(spec, sessionId));
        }
        El results = el("ResultSet");
        for (int i = 0; i < commands.size(); i++) {
            Change change = changes.get(i);
            change.values.forEach((d, v) -> {
                if (v == null) {
                    change.node.values.remove(d.id);
                } else {
                    change.node.values.put(d.id, v);
                }
            });
            repo.stampModification(change.node, user.name);
            versions.merge(change.node, 2, (version, first) -> version + 1);
        }
        for (int i = 0; i < commands.size(); i++) {
            results.add(el("ResultSet").a("id", commands.get(i).getAttribute("id"))
                    .add(el("DataSet").add(object(changes.get(i).node, true))));
        }
        return el("DRX").add(results).toString();
    }

    private Change change(Element spec, String sessionId) {
        Change change = new Change();
        change.node = resolve(spec.getAttribute("guid"));
        Lock held = repo.locks.get(objectId(guid(change.node)));
        if (held == null || !held.sessionId.equals(sessionId)) {
            throw held == null ? new Fail(NODE_NOT_LOCKED, "Not locked: " + guid(change.node))
                    : new Fail(NODE_LOCKED, "Locked by another session: " + guid(change.node));
        }
        Element attributes = child(spec, "Attributes");
        for (Element a : attributes == null ? List.<Element>of() : children(attributes, "Attribute")) {
            AttrDef d = (AttrDef) resolveType(a.getAttribute("attributeDefinitionID"), 'A', Fail.INVALID_ATTRDEF);
            if (!change.node.kind.definitions.contains(d)) {
                throw new Fail(Fail.INVALID_ATTRDEF, d.name + " is not an attribute of " + guid(change.node));
            }
            if (d.systemMaintained) {
                throw new Fail(Fail.UNMODIFIABLE_ATTRDEF, d.name + " is kept by the server");
            }
            change.values.put(d, "true".equals(a.getAttribute("remove")) ? null : a.getAttribute("plainValue"));
        }
        return change;
    }
}
