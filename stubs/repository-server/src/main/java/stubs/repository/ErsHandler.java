// Stand-in (see stubs/repository-server/run.sh and RepositoryServer): part of the program that answers for the repository servers.
package stubs.repository;

import static stubs.repository.Xml.attr;
import static stubs.repository.Xml.child;
import static stubs.repository.Xml.children;
import static stubs.repository.Xml.el;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

import stubs.repository.Repository.AttrDef;
import stubs.repository.Repository.AttrType;
import stubs.repository.Repository.Attachment;
import stubs.repository.Repository.Baseline;
import stubs.repository.Repository.Column;
import stubs.repository.Repository.ExternalLink;
import stubs.repository.Repository.KindDef;
import stubs.repository.Repository.Link;
import stubs.repository.Repository.Lock;
import stubs.repository.Repository.Node;
import stubs.repository.Repository.User;
import stubs.repository.Repository.View;
import stubs.repository.Xml.El;

/**
 * Stand-in for the repository server (see RepositoryServer): answers one request "Transaction:xml" of the ERS
 * adapter from the sample repository, in the reply shapes the adapter's builders read
 * (&lt;DRX&gt;&lt;ResultSet&gt;payload&lt;/ResultSet&gt;&lt;/DRX&gt;). A transaction it does not know is answered
 * "Unrecognized message: &lt;transaction&gt;", bare.
 */
final class ErsHandler {

    private final Repository repo;
    private final DiscussionCommands discussions;

    ErsHandler(Repository repo) {
        this.repo = repo;
        this.discussions = new DiscussionCommands(this, repo);
    }

    /** The parsed request: its root element, its Param values and the user its security information names. */
    static final class Request {
        final String transaction;
        final Element root;
        final Map<String, String> params = new HashMap<>();
        User user;

        Request(String transaction, Element root) {
            this.transaction = transaction;
            this.root = root;
        }

        String param(String name) {
            String value = params.get(name);
            if (value == null) {
                throw new Fail(Fail.MISSING_PARAMETER, "Missing parameter " + name);
            }
            return value;
        }

        /** @return the commandXml element of the request's Attachment */
        Element attachment() {
            Element attachment = root == null ? null : child(root, "Attachment");
            if (attachment == null) {
                throw new Fail(Fail.MISSING_PARAMETER, "Missing Attachment");
            }
            return Xml.parse(attachment.getAttribute("value"));
        }
    }

    String handle(String message) {
        int colon = message.indexOf(':');
        String transaction = colon < 0 ? message : message.substring(0, colon);
        String data = colon < 0 ? "" : message.substring(colon + 1);
        if (transaction.equals("Ping")) {
            // keepAlive may send any test string, not XML.
            return success();
        }
        try {
            Request r = new Request(transaction, data.trim().isEmpty() ? null : Xml.parse(data));
            if (r.root != null) {
                for (Element p : children(r.root, "Param")) {
                    r.params.put(p.getAttribute("name"), p.getAttribute("value"));
                }
                r.user = securityUser(r.root);
            }
            return dispatch(r);
        } catch (Fail f) {
            return failure(f.statId, f.getMessage());
        } catch (RuntimeException e) {
            return failure(Fail.INTERNAL_ERROR, e.toString());
        }
    }

    /**
     * The adapter's security information names the user, either as user/password attributes of the request's root
     * or of an AuthenticationInformation child. A password, when given, must be the user's.
     */
    private User securityUser(Element root) {
        Element info = child(root, "AuthenticationInformation");
        Element source = info != null ? info : root;
        String name = attr(source, "user");
        if (name == null || name.isEmpty()) {
            return null;
        }
        User u = repo.users.get(name);
        if (u == null) {
            throw new Fail(Fail.BAD_NAME, "Unknown user " + name);
        }
        String password = attr(source, "password");
        if (password != null && !password.equals(u.password)) {
            throw new Fail(Fail.FAILED_LOGIN, "Wrong password for " + name);
        }
        return u;
    }

    private String dispatch(Request r) {
        switch (r.transaction) {
            case "CloseSession":
            case "ClearCache":
                return success();
            case "PingException":
                throw new Fail(Fail.INTERNAL_ERROR, "PingException requested");
            case "GetDatabaseRootNodes":
                return reply(el("DatabaseRootNodes").a("home", repo.guid(repo.root)));
            case "GetHomeDatabaseBaseInformation":
                return homeDatabaseBaseInformation();
            case "GetServerBaseInformation":
                return serverBaseInformation(r);
            case "GetServerKindSet":
            case "GetServerAttributeDefinitionSet":
            case "GetServerAttributeTypeSet":
                return serverSet(r);
            case "GetKinds":
            case "GetAttributeDefinitions":
            case "GetAttributeTypes":
                return types(r);
            case "GetDepthLimitedTree":
                return depthLimitedTree(r);
            case "GetNodes":
                return nodes(r);
            case "GetProjects":
                return projects();
            case "GetDocument":
                return document(r);
            case "GetView":
                return view(r);
            case "GetViewContent":
                return viewContent(r);
            case "Find":
                return find(r);
            case "GetLayoutDxl":
                return layout(r);
            case "VerifyUser":
                return verifyUser(r);
            case "ChangePassword":
                return changePassword(r);
            case "RequestLock":
                return requestLock(r);
            case "ReleaseLock":
                return releaseLock(r);
            case "EditObjectAttribute":
                return edit(r);
            case "CompoundCommand":
                return compound(r);
            case "RegisterActiveSessions":
                return registerActiveSessions(r);
            case "RunDXL":
                return Dxl.run(this, repo, r.param("dxlfragment"), r.user);
            case "GetAttachment":
                return attachment(r);
            case "ExecuteCommand":
                return discussions.execute(r.param("commandObject"), r.user);
            default:
                // The adapter reads this bare reply as an operation the server does not support.
                return "Unrecognized message: " + r.transaction;
        }
    }

    // ----- reply envelopes -----

    static String reply(El payload) {
        return el("DRX").add(el("ResultSet").add(payload)).toString();
    }

    static String dataSet(List<El> children) {
        El set = el("DataSet");
        for (El c : children) {
            set.add(c);
        }
        return reply(set);
    }

    static String success() {
        return reply(el("Status").a("status", "Success"));
    }

    static String failure(String statId, String message) {
        return reply(failureStatus(statId, message));
    }

    static El failureStatus(String statId, String message) {
        return el("Status").a("status", "Failure").a("statID", statId).a("statMsg", message)
                .a("exceptionName", "ServerException");
    }

    // ----- guids -----

    private static final Pattern GUID = Pattern.compile(
            "AB([0-9a-z]+)-([DFPML])([0-9]+)(?:-([0-9A-Za-z.~]+))?(?::([0-9a-fA-F]*))?");

    /** @return the module or object the guid names; NODE_NOT_FOUND for anything else or a deleted item */
    Node resolve(String guid) {
        Matcher m = GUID.matcher(guid == null ? "" : guid);
        if (!m.matches() || !m.group(1).equals(repo.databaseId)) {
            throw new Fail(Fail.NODE_NOT_FOUND, "No item " + guid);
        }
        Node module = repo.modules.get(Integer.parseInt(m.group(3)));
        if (module == null || module.type != m.group(2).charAt(0) || isDeleted(module)) {
            throw new Fail(Fail.NODE_NOT_FOUND, "No item " + guid);
        }
        String version = m.group(5);
        if (version != null && !version.isEmpty() && Integer.parseInt(version, 16) != 0) {
            module = baseline(module, Integer.parseInt(version, 16), guid);
        }
        String item = m.group(4);
        if (item == null) {
            return module;
        }
        Node object = item.matches("[0-9]+") ? module.objects.get(Integer.parseInt(item)) : null;
        if (object == null || isDeleted(object)) {
            throw new Fail(Fail.NODE_NOT_FOUND, "No item " + guid);
        }
        return object;
    }

    private Node baseline(Node module, int index, String guid) {
        for (Baseline b : module.baselines) {
            if (b.index == index) {
                return b.snapshot;
            }
        }
        throw new Fail(Fail.NODE_NOT_FOUND, "No baseline " + guid);
    }

    private static boolean isDeleted(Node n) {
        for (Node p = n; p != null; p = p.parent) {
            if (p.deleted) {
                return true;
            }
        }
        return false;
    }

    Node resolveLive(String guid) {
        Node n = resolve(guid);
        if (n.version != 0) {
            throw new Fail(Fail.CANNOT_EDIT_BASELINE, "A baseline cannot be changed: " + guid);
        }
        return n;
    }

    private View resolveView(Node document, String viewGuid) {
        for (View v : document.views) {
            if (repo.viewGuid(document.live != null ? document.live : document, v).equals(viewGuid)) {
                return v;
            }
        }
        return null;
    }

    // ----- type system -----

    private El attributeType(AttrType t) {
        El e = el("AttributeType").a("guid", repo.typeGuid(t)).a("displayName", t.name)
                .a("fundamentalType", t.fundamental).a("almType", t.almType).a("maximum", t.maximum)
                .a("minimum", t.minimum);
        if (!t.entries.isEmpty()) {
            El enumeration = el("Enumeration").a("baseType", "Text");
            int sortOrder = 0, nextIndex = 0;
            for (Map.Entry<Integer, String> entry : t.entries.entrySet()) {
                enumeration.add(el("EnumEntry").a("value", entry.getValue()).a("index", entry.getKey())
                        .a("sortOrder", sortOrder++));
                nextIndex = Math.max(nextIndex, entry.getKey() + 1);
            }
            enumeration.a("nextIndex", nextIndex);
            e.add(el("AttributeTypeConstructor").a("description", t.name).add(enumeration));
        }
        return e;
    }

    private El attributeDefinition(AttrDef d) {
        return el("AttributeDefinition").a("guid", repo.defGuid(d)).a("displayName", d.name)
                .a("description", d.description).a("system", d.system).a("isSystemMaintained", d.systemMaintained)
                .a("private", false).a("history", true).a("inherits", false).a("attributeTypeID", repo.typeGuid(d.type))
                .a("multi", d.multi).a("userPermissions", d.systemMaintained ? "R" : "RM");
    }

    /** Every kind here is a base kind, its own parent and base. */
    private El kind(KindDef k) {
        String guid = repo.kindGuid(k);
        El ids = el("AttributeDefinitionIDSet");
        for (AttrDef d : k.definitions) {
            ids.add(el("AttributeDefinitionID").a("guid", repo.defGuid(d)).a("isRemovable", false));
        }
        return el("Kind").a("guid", guid).a("parentKindID", guid).a("displayName", k.name).a("system", true)
                .a("private", false).a("xmlTagName", k.tag).a("primaryAttributeGuid", repo.defGuid(k.primary))
                .a("baseKindID", guid).add(ids);
    }

    private String homeDatabaseBaseInformation() {
        El types = el("ServerAttributeTypeSet");
        repo.types.values().forEach(t -> types.add(attributeType(t)));
        El definitions = el("ServerAttributeDefinitionSet");
        repo.definitions.values().forEach(d -> definitions.add(attributeDefinition(d)));
        El kinds = el("ServerKindSet");
        repo.kinds.values().forEach(k -> kinds.add(kind(k)));
        El server = el("Server").a("modifiedOnDefn", repo.defGuid(repo.definitionByName("_Modified On")))
                .a("modifiedTimeDefn", repo.defGuid(repo.definitionByName("Last Modified Time")));
        return dataSet(List.of(types, definitions, kinds, server, object(repo.root)));
    }

    private void checkRoot(Request r) {
        String root = r.root == null || child(r.root, "Param") == null ? null : child(r.root, "Param").getAttribute("root");
        if (root == null || resolve(root) != repo.root) {
            throw new Fail(Fail.NODE_NOT_FOUND, "Not the database root: " + root);
        }
    }

    private String serverBaseInformation(Request r) {
        checkRoot(r);
        El server = el("Server").a("modifiedOnDefn", repo.defGuid(repo.definitionByName("_Modified On")))
                .a("modifiedTimeDefn", repo.defGuid(repo.definitionByName("Last Modified Time")));
        String[][] roles = { { "databaseKind", "_Database" }, { "folderKind", "_Folder" },
                { "projectKind", "_Project" }, { "documentKind", "_Document" }, { "informationKind", "Object" },
                { "linkKind", "_Link" } };
        for (String[] role : roles) {
            server.a(role[0], repo.kindGuid(repo.kindByTag(role[1])));
        }
        return dataSet(List.of(server));
    }

    private String serverSet(Request r) {
        checkRoot(r);
        List<El> ids = new ArrayList<>();
        switch (r.transaction) {
            case "GetServerKindSet":
                repo.kinds.values().forEach(k -> ids.add(el("KindID").a("guid", repo.kindGuid(k))));
                break;
            case "GetServerAttributeDefinitionSet":
                repo.definitions.values().forEach(d -> ids.add(el("AttributeDefinitionID").a("guid", repo.defGuid(d))));
                break;
            default:
                repo.types.values().forEach(t -> ids.add(el("AttributeTypeID").a("guid", repo.typeGuid(t))));
        }
        return dataSet(ids);
    }

    private String types(Request r) {
        Element list;
        String set, notFound;
        char letter;
        if (r.transaction.equals("GetAttributeDefinitions")) {
            list = child(r.attachment(), "AttributeDefinitionSet");
            set = "AttributeDefinitionSet";
            letter = 'A';
            notFound = Fail.ATTRIBUTE_DEFINITION_NOT_FOUND;
        } else {
            Element dataSet = r.root == null ? null : child(r.root, "DataSet");
            set = r.transaction.equals("GetKinds") ? "KindSet" : "AttributeTypeSet";
            list = dataSet == null ? null : child(dataSet, set);
            letter = r.transaction.equals("GetKinds") ? 'K' : 'T';
            notFound = letter == 'K' ? Fail.KIND_NOT_FOUND : Fail.ATTRIBUTE_TYPE_NOT_FOUND;
        }
        if (list == null) {
            throw new Fail(Fail.MISSING_PARAMETER, "Missing " + set);
        }
        El result = el(set);
        for (Element id : children(list)) {
            String guid = id.getAttribute("guid");
            String prefix = repo.itemGuid(String.valueOf(letter));
            Integer number = guid.startsWith(prefix) && guid.substring(prefix.length()).matches("[0-9]+")
                    ? Integer.valueOf(guid.substring(prefix.length())) : null;
            Object found = number == null ? null
                    : letter == 'K' ? repo.kinds.get(number) : letter == 'A' ? repo.definitions.get(number) : repo.types.get(number);
            if (found == null) {
                throw new Fail(notFound, "No type item " + guid);
            }
            result.add(letter == 'K' ? kind((KindDef) found)
                    : letter == 'A' ? attributeDefinition((AttrDef) found) : attributeType((AttrType) found));
        }
        return dataSet(List.of(result));
    }

    // ----- hierarchy objects -----

    /** The element the adapter's hierarchy object builder reads for a module or an object. */
    El object(Node n) {
        if (n.type == 'L') {
            throw new Fail(Fail.UNSUPPORTED_INTEROP_OPERATION, "Link modules are not served as objects");
        }
        boolean live = n.version == 0;
        El e = el(Repository.kindTag(n.type)).a("guid", repo.guid(n)).a("kindID", repo.kindGuid(n.kind));
        if (n.parent != null) {
            e.a("parentID", repo.guid(n.parent));
        }
        if (n.type == 'O') {
            e.a("containerID", repo.guid(n.document)).a("absoluteNumber", n.absNo)
                    .a("childSequence", visibleChildren(n.parent).indexOf(n) + 1);
        }
        e.a("userPermissions", n.type == 'D' || !live ? "R" : "RMCD");
        if (n.type == 'O' && n.picture != null) {
            e.a("imageTag", attachmentDrml(n.picture));
        }
        if (n.type == 'M') {
            Node liveDocument = live ? n : n.live;
            e.a("partial", false).a("mayCreateDiscussions", live)
                    .a("baselineIndex", Integer.toHexString(live ? Repository.currentIndex(n) : n.version));
            if (!live) {
                e.a("baselineOf", repo.guid(liveDocument));
            }
        }
        El attributes = el("Attributes");
        for (AttrDef d : n.kind.definitions) {
            String value = d.name.equals("_Paragraph Number") && n.type == 'O' ? paragraphNumber(n) : n.values.get(d.id);
            if (value != null) {
                attributes.add(el("Attribute").a("attributeDefinitionID", repo.defGuid(d)).text(value));
            }
        }
        e.add(attributes);
        El childList = el("Children");
        for (Node c : visibleChildren(n)) {
            childList.add(el(Repository.kindTag(c.type)).a("guid", repo.guid(c)));
        }
        e.add(childList);
        if (n.type == 'O' && live) {
            e.add(links(n));
        }
        if (n.type == 'M') {
            Node liveDocument = live ? n : n.live;
            El views = el("Views");
            for (View v : liveDocument.views) {
                if (v.isDefault) {
                    views.a("default", repo.viewGuid(liveDocument, v));
                }
            }
            for (View v : liveDocument.views) {
                views.add(viewElement(liveDocument, v));
            }
            e.add(views);
        }
        return e;
    }

    /** Children the adapter can load: link modules and deleted items are left out. */
    static List<Node> visibleChildren(Node n) {
        List<Node> list = new ArrayList<>();
        for (Node c : n.children) {
            if (!c.deleted && c.type != 'L') {
                list.add(c);
            }
        }
        return list;
    }

    private El links(Node o) {
        El links = el("Links");
        for (Link l : repo.links) {
            boolean out = l.sourceDoc == o.document.index && l.sourceAbs == o.absNo;
            boolean in = l.targetDoc == o.document.index && l.targetAbs == o.absNo;
            if (out || in) {
                links.add(el("Link").a("linkModule", repo.linkModuleGuid(l.linkModule))
                        .a("source", "AB" + repo.databaseId + "-M" + l.sourceDoc + "-" + l.sourceAbs)
                        .a("target", "AB" + repo.databaseId + "-M" + l.targetDoc + "-" + l.targetAbs));
            }
        }
        for (ExternalLink x : o.externalLinks) {
            links.add(el("ExternalLink").a("name", x.name).a("description", x.description).a("isURL", x.url)
                    .a("direction", x.direction).a("linkPath", x.path));
        }
        return links;
    }

    static String attachmentDrml(Attachment a) {
        return el("attachment").a("ref", a.ref).a("type", a.type).a("sv", a.stateVerifier).toString();
    }

    /** Headings and objects are numbered by their place in the document: 1, 1.1, 1.2, 2 ... */
    static String paragraphNumber(Node o) {
        StringBuilder number = new StringBuilder();
        for (Node n = o; n.type == 'O'; n = n.parent) {
            String place = String.valueOf(visibleChildren(n.parent).indexOf(n) + 1);
            number.insert(0, number.length() == 0 ? place : place + ".");
        }
        return number.toString();
    }

    static int level(Node o) {
        int level = 0;
        for (Node n = o; n.type == 'O'; n = n.parent) {
            level++;
        }
        return level;
    }

    private String depthLimitedTree(Request r) {
        Element param = r.root == null ? null : child(r.root, "Param");
        if (param == null || !param.hasAttribute("root") || !param.hasAttribute("level")) {
            throw new Fail(Fail.MISSING_PARAMETER, "GetDepthLimitedTree needs root and level");
        }
        List<El> list = new ArrayList<>();
        addTree(resolve(param.getAttribute("root")), Integer.parseInt(param.getAttribute("level")), list);
        return dataSet(list);
    }

    private void addTree(Node n, int levels, List<El> list) {
        list.add(object(n));
        if (levels > 0) {
            for (Node c : visibleChildren(n)) {
                addTree(c, levels - 1, list);
            }
        }
    }

    /**
     * Missing items are left out, so an item that does not exist gives an empty answer, which the data layer reports
     * as OBJECT_NOT_FOUND. A document comes as a TypedDocument with its baselines.
     */
    private String nodes(Request r) {
        List<El> list = new ArrayList<>();
        for (Element o : children(r.attachment())) {
            try {
                Node n = resolve(o.getAttribute("guid"));
                list.add(n.type == 'M' ? typedDocument(n, false) : object(n));
            } catch (Fail f) {
                // left out
            }
        }
        return dataSet(list);
    }

    private String projects() {
        List<El> list = new ArrayList<>();
        for (Node m : repo.modules.values()) {
            if (m.type == 'P' && !isDeleted(m)) {
                list.add(object(m));
            }
        }
        return dataSet(list);
    }

    private Node resolveDocument(String guid) {
        Node n = resolve(guid);
        if (n.type != 'M') {
            throw new Fail(Fail.NODE_NOT_FOUND, "Not a document: " + guid);
        }
        return n;
    }

    /** The whole document: its (global) types, itself and its objects, and the live document's baselines. */
    private String document(Request r) {
        return dataSet(List.of(typedDocument(resolveDocument(r.param("guid")), true)));
    }

    /** A document as GetDocument and GetNodes give it, with its objects or without. */
    private El typedDocument(Node d, boolean withObjects) {
        Node live = d.version == 0 ? d : d.live;
        El content = el("Content").add(object(d));
        for (Node o : d.objects.values()) {
            if (withObjects && !isDeleted(o)) {
                content.add(object(o));
            }
        }
        El baselines = el("Baselines");
        for (Baseline b : live.baselines) {
            baselines.add(el("Baseline").a("guid", repo.guid(b.snapshot)).a("name", b.name)
                    .a("description", b.description).a("index", Integer.toHexString(b.index))
                    .a("createdBy", b.createdBy).a("createdOn", b.createdOn).a("isDeleted", false));
        }
        return el("TypedDocument").add(types(live)).add(content).add(baselines);
    }

    /** An imported document's own kinds (Dxl), and the attribute definitions and types they add to the shared ones. */
    private El types(Node document) {
        El types = el("Types");
        if (document.objectKind != null) {
            Set<AttrDef> own = new LinkedHashSet<>(document.kind.definitions);
            own.addAll(document.objectKind.definitions);
            own.removeAll(repo.kindByTag("_Document").definitions);
            own.removeAll(repo.kindByTag("Object").definitions);
            El typeSet = el("AttributeTypeSet");
            El definitionSet = el("AttributeDefinitionSet");
            for (AttrDef d : own) {
                typeSet.add(attributeType(d.type));
                definitionSet.add(attributeDefinition(d));
            }
            types.add(typeSet).add(definitionSet).add(el("KindSet").add(kind(document.kind)).add(kind(document.objectKind)));
        }
        return types;
    }

    // ----- views -----

    private El viewElement(Node document, View v) {
        El e = el("_View").a("guid", repo.viewGuid(document, v));
        if (v.isDefault) {
            e.a("default", true);
        }
        e.add(el("ViewInfo").a("name", v.name).a("showSorted", false).a("showFiltered", false)
                .a("graphicsLinks", false).a("showSorted_setting", false).a("showDocExplorerLinks", false)
                .a("showFiltered_setting", false).a("showDocExplorerLinks_setting", false)
                .a("showPictures", v.showPictures).a("showChangeBars", false).a("outlining", false)
                .a("graphics", false));
        El columns = el("Columns");
        for (Column c : v.columns) {
            columns.add(el("columnInfo").a("guid", c.def == null ? null : repo.defGuid(c.def))
                    .a("isIdentifier", c.identifier).a("isLink", false).a("isPrimary", c.main).a("title", c.title)
                    .a("isDXL", false).a("width", c.width)
                    .a("attrName", c.identifier ? "Absolute Number" : c.main ? "Main" : c.def.name)
                    .a("isObjectNumber", c.def != null && c.def.name.equals("_Paragraph Number"))
                    .a("isLevel", false).a("alignment", "Left"));
        }
        return e.add(columns).add(el("compressedNodes"));
    }

    /** An unknown view of a known document gives an empty DataSet, which the adapter reads as no such view. */
    private String view(Request r) {
        Node d = resolveDocument(r.param("guid"));
        View v = resolveView(d, r.param("viewID"));
        return dataSet(v == null ? List.of() : List.of(viewElement(d.live != null ? d.live : d, v)));
    }

    /** The objects of the document in view order: depth first, soft-deleted ones left out. */
    static List<Node> viewOrder(Node document) {
        List<Node> list = new ArrayList<>();
        addInOrder(document, list);
        return list;
    }

    private static void addInOrder(Node n, List<Node> list) {
        for (Node c : visibleChildren(n)) {
            list.add(c);
            addInOrder(c, list);
        }
    }

    private String heading(Node o) {
        String heading = o.values.get(repo.definitionByName("_HeadingText").id);
        return heading == null ? "" : plainText(heading).trim();
    }

    private void checkView(Node d, String viewGuid) {
        if (!viewGuid.isEmpty() && resolveView(d, viewGuid) == null) {
            throw new Fail(Fail.INVALID_PARAMETER, "No view " + viewGuid);
        }
    }

    private String viewContent(Request r) {
        Node d = resolveDocument(r.param("guid"));
        String viewGuid = r.param("viewID");
        checkView(d, viewGuid);
        List<Node> order = viewOrder(d);
        El view = el("_View").a("guid", viewGuid.isEmpty() ? null : viewGuid).a("requirementCount", order.size())
                .a("tableCount", 0).a("rowCount", order.size()).a("cellCount", 0);
        for (Node o : order) {
            String heading = heading(o);
            view.add(el("Object").a("guid", repo.guid(o)).a("absoluteNumber", o.absNo)
                    .a("text", heading.isEmpty() ? null : heading).a("userPermissions", d.version == 0 ? "RMCD" : "R")
                    .a("paragraphNumber", paragraphNumber(o)).a("level", level(o)));
        }
        return dataSet(List.of(view));
    }

    /**
     * Searches the objects' heading, text and shown column values from startObject (included) to endObject
     * (included) or the end of the view, forwards or backwards, and answers every match in the order met.
     */
    private String find(Request r) {
        Node d = resolveDocument(r.param("guid"));
        String viewGuid = r.param("viewID");
        checkView(d, viewGuid);
        View view = viewGuid.isEmpty() ? null : resolveView(d, viewGuid);
        boolean regExp = Boolean.parseBoolean(r.param("isRegExp"));
        boolean matchCase = Boolean.parseBoolean(r.param("matchCase"));
        boolean backwards = Boolean.parseBoolean(r.param("backwards"));
        String term = r.param("searchTerm");
        Pattern pattern;
        try {
            pattern = Pattern.compile(regExp ? term : Pattern.quote(term),
                    matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException e) {
            throw new Fail(Fail.INVALID_PARAMETER, "Bad regular expression: " + e.getDescription());
        }
        List<Node> order = viewOrder(d);
        int start = order.indexOf(resolve(r.param("startObject")));
        String endGuid = r.param("endObject");
        int end = endGuid.isEmpty() ? (backwards ? 0 : order.size() - 1) : order.indexOf(resolve(endGuid));
        if (start < 0 || end < 0) {
            throw new Fail(Fail.INVALID_PARAMETER, "Start or end object is not in the view");
        }
        El results = el("SearchResults");
        int step = backwards ? -1 : 1;
        Node last = null;
        for (int i = start; backwards ? i >= end : i <= end; i += step) {
            Node o = order.get(i);
            last = o;
            if (pattern.matcher(searchText(o, view)).find()) {
                results.add(el("Object").a("guid", repo.guid(o)));
            }
        }
        results.a("lastObjectCompared", last == null ? null : repo.guid(last));
        return dataSet(List.of(results));
    }

    private String searchText(Node o, View view) {
        Set<AttrDef> defs = new HashSet<>();
        defs.add(repo.definitionByName("_HeadingText"));
        defs.add(repo.definitionByName("_RequirementText"));
        if (view != null) {
            for (Column c : view.columns) {
                if (c.def != null) {
                    defs.add(c.def);
                }
            }
        }
        StringBuilder text = new StringBuilder();
        for (AttrDef d : defs) {
            String value = o.values.get(d.id);
            if (value != null) {
                text.append(plainText(value)).append('\n');
            }
        }
        return text.toString();
    }

    static String plainText(String drml) {
        return drml.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The full attribute values of the objects asked for. */
    private String layout(Request r) {
        List<El> list = new ArrayList<>();
        for (Element o : children(r.attachment())) {
            Node n = resolve(o.getAttribute("guid"));
            El full = object(n);
            El partial = el(full.name).a("guid", repo.guid(n)).a("kindID", repo.kindGuid(n.kind));
            if (n.parent != null) {
                partial.a("parentID", repo.guid(n.parent));
            }
            El attributes = el("Attributes");
            for (AttrDef d : n.kind.definitions) {
                String value = d.name.equals("_Paragraph Number") && n.type == 'O' ? paragraphNumber(n) : n.values.get(d.id);
                if (value != null) {
                    attributes.add(el("Attribute").a("attributeDefinitionID", repo.defGuid(d)).text(value));
                }
            }
            list.add(partial.add(attributes));
        }
        return dataSet(list);
    }

    // ----- users -----

    private El userInformation(User u) {
        return el("UserInformation").a("userId", u.id).a("tdForename", u.forename).a("tdSurname", u.surname)
                .a("userFullName", u.fullName()).a("userName", u.name);
    }

    private User checkPassword(String name, String password) {
        User u = repo.users.get(name);
        if (u == null) {
            throw new Fail(Fail.BAD_NAME, "Unknown user " + name);
        }
        if (!u.password.equals(password)) {
            throw new Fail(Fail.FAILED_LOGIN, "Wrong password for " + name);
        }
        return u;
    }

    private String verifyUser(Request r) {
        if (r.params.containsKey("token")) {
            throw new Fail(Fail.LOGIN_FAILED, "Single sign-on tokens are not accepted here");
        }
        return dataSet(List.of(userInformation(checkPassword(r.param("name"), r.param("password")))));
    }

    private String changePassword(Request r) {
        User u = checkPassword(r.param("name"), r.param("oldPassword"));
        String newPassword = r.param("newPassword");
        if (newPassword.length() < 4) {
            throw new Fail(Fail.PASSWORD_TOO_SHORT, "A password needs at least 4 characters");
        }
        u.password = newPassword;
        return dataSet(List.of(userInformation(u)));
    }

    // ----- locks and edits -----

    private String objectKey(Node n) {
        return repo.guid(n);
    }

    /**
     * A lock held by another session is refused with its holder's name and date; the holder's own session gets its
     * lock again.
     */
    private String requestLock(Request r) {
        Node n = resolveLive(r.param("objectGuid"));
        String session = r.param("sessionId");
        Lock held = repo.locks.get(objectKey(n));
        El lock = el("Lock").a("guid", repo.guid(n));
        if (held != null && !held.sessionId.equals(session)) {
            lock.a("lockStatus", "DENIED").a("lockScope", "OBJECT").a("lockedBy", held.user).a("lockedAt", held.lockedAt);
            return dataSet(List.of(lock));
        }
        if (held == null) {
            held = new Lock();
            held.lockId = "L" + repo.nextLockId++;
            held.sessionId = session;
            held.instanceId = r.params.get("instanceId");
            held.user = r.user != null ? r.user.name : "session " + session;
            held.lockedAt = Repository.now();
            repo.locks.put(objectKey(n), held);
        }
        lock.a("lockStatus", "GRANTED").a("lockId", held.lockId).a("lockScope", "OBJECT").a("lockedBy", held.user)
                .a("lockedAt", held.lockedAt);
        return dataSet(List.of(lock, object(n)));
    }

    private Lock heldLock(Node n, String lockId) {
        Lock held = repo.locks.get(objectKey(n));
        if (held == null || !held.lockId.equals(lockId)) {
            throw new Fail(Fail.INVALID_LOCK_ID, "No lock " + lockId + " on " + repo.guid(n));
        }
        return held;
    }

    private String releaseLock(Request r) {
        Node n = resolveLive(r.param("objectGuid"));
        heldLock(n, r.param("lockId"));
        repo.locks.remove(objectKey(n));
        return dataSet(List.of(el("Lock").a("guid", repo.guid(n)).a("lockStatus", "RELEASED")));
    }

    /** Drops the locks of this instance's sessions that are no longer active. */
    private String registerActiveSessions(Request r) {
        Set<String> active = new HashSet<>();
        for (Element s : children(r.attachment(), "Session")) {
            active.add(s.getAttribute("id"));
        }
        String instance = r.param("instanceId");
        repo.locks.values().removeIf(l -> instance.equals(l.instanceId) && !active.contains(l.sessionId));
        return success();
    }

    AttrDef definition(Node n, String guid) {
        for (AttrDef d : n.kind.definitions) {
            if (repo.defGuid(d).equals(guid)) {
                return d;
            }
        }
        throw new Fail(Fail.INVALID_ATTRDEF, "No attribute definition " + guid + " on " + repo.guid(n));
    }

    private String edit(Request r) {
        Node n = resolveLive(r.param("objectGuid"));
        AttrDef d = definition(n, r.param("attrdefGuid"));
        Lock held = heldLock(n, r.param("lockId"));
        setValue(n, d, r.param("newVal"));
        repo.stampModification(n, held.user.startsWith("session ") ? null : held.user);
        if (Boolean.parseBoolean(r.param("releaseLock"))) {
            repo.locks.remove(objectKey(n));
        }
        return dataSet(List.of(object(n)));
    }

    /** Checks a value against its attribute's type and stores it in the server's form. */
    void setValue(Node n, AttrDef d, String value) {
        if (d.systemMaintained) {
            throw new Fail(Fail.UNMODIFIABLE_ATTRDEF, d.name + " is kept by the server");
        }
        String v = value.trim();
        if (v.isEmpty()) {
            n.values.remove(d.id);
            return;
        }
        AttrType t = d.type;
        String stored = value;
        try {
            switch (t.fundamental) {
                case "NUMBER": {
                    long number = Long.parseLong(v);
                    if ((t.minimum != null && number < Long.parseLong(t.minimum))
                            || (t.maximum != null && number > Long.parseLong(t.maximum))) {
                        throw new Fail(Fail.VALUE_OUT_OF_RANGE, v + " is out of the range of " + d.name);
                    }
                    stored = v;
                    break;
                }
                case "DECIMAL":
                    Double.parseDouble(v);
                    stored = v;
                    break;
                case "DATE-TIME":
                    stored = dateValue(t, v);
                    break;
                case "ENUMERATION":
                    stored = enumerationValue(d, v);
                    break;
                case "USERNAME":
                    if (!repo.users.containsKey(v)) {
                        throw new Fail(Fail.ILLEGAL_VALUE, "No user " + v);
                    }
                    stored = v;
                    break;
                default:
                    // Text and string values are DRML fragments.
                    Xml.parse("<drml>" + value + "</drml>");
            }
        } catch (NumberFormatException e) {
            throw new Fail(Fail.ILLEGAL_VALUE, "'" + v + "' is not a value of " + d.name);
        } catch (Fail f) {
            throw f.statId.equals(Fail.INVALID_DATA_STRUCTURE) ? new Fail(Fail.ILLEGAL_VALUE, f.getMessage()) : f;
        }
        n.values.put(d.id, stored);
    }

    private static final Pattern DATE = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
    private static final Pattern DATE_TIME = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2})[T ]([0-9]{2}:[0-9]{2}:[0-9]{2})");

    /** Dates are kept as yyyy-MM-dd, date-times as yyyy-MM-dd HH:mm:ss (a 'T' between them is accepted). */
    private static String dateValue(AttrType t, String v) {
        Matcher m = DATE_TIME.matcher(v);
        if ("Date".equals(t.almType) ? DATE.matcher(v).matches() : m.matches()) {
            return m.matches() ? m.group(1) + " " + m.group(2) : v;
        }
        throw new Fail(Fail.ILLEGAL_VALUE, "'" + v + "' is not a " + t.name);
    }

    /** Enumeration values are the entries' indexes, several of them separated by ", " for multi-valued ones. */
    private static String enumerationValue(AttrDef d, String v) {
        String[] parts = v.split(",");
        if (parts.length > 1 && !d.multi) {
            throw new Fail(Fail.ILLEGAL_VALUE, d.name + " takes one value");
        }
        List<String> indexes = new ArrayList<>();
        for (String part : parts) {
            int index = Integer.parseInt(part.trim());
            if (!d.type.entries.containsKey(index)) {
                throw new Fail(Fail.ILLEGAL_VALUE, index + " is not a value of " + d.name);
            }
            indexes.add(String.valueOf(index));
        }
        return String.join(", ", indexes);
    }

    // ----- create -----

    /** Creates objects and containers (CreateObject, CreateContainer); other commands are refused before any runs. */
    private String compound(Request r) {
        Element sequence = r.root == null ? null : child(r.root, "CommandSequence");
        if (sequence == null) {
            throw new Fail(Fail.MISSING_PARAMETER, "Missing CommandSequence");
        }
        List<Element> commands = children(sequence, "Command");
        for (Element c : commands) {
            String name = c.getAttribute("name");
            if (!name.equals("CreateObject") && !name.equals("CreateContainer")) {
                throw new Fail(Fail.INVALID_COMMAND, "Command not served by this server: " + name);
            }
        }
        El results = el("ResultSet");
        for (Element c : commands) {
            Element dataSet = child(c, "DataSet");
            Element spec = dataSet == null ? null : children(dataSet).stream().findFirst().orElse(null);
            if (spec == null) {
                throw new Fail(Fail.MISSING_PARAMETER, "Missing the item to create");
            }
            Node created = create(spec, r.user);
            results.add(el("ResultSet").a("id", c.getAttribute("id")).add(el("DataSet").add(object(created))));
        }
        return el("DRX").add(results).toString();
    }

    private Node create(Element spec, User user) {
        Node parent = resolveLive(spec.getAttribute("parentID"));
        KindDef kind = null;
        for (KindDef k : repo.kinds.values()) {
            if (repo.kindGuid(k).equals(spec.getAttribute("kindID"))) {
                kind = k;
            }
        }
        if (kind == null) {
            throw new Fail(Fail.KIND_NOT_FOUND, "No kind " + spec.getAttribute("kindID"));
        }
        Node n = new Node();
        n.kind = kind;
        n.parent = parent;
        switch (kind.tag) {
            case "Object":
                if (parent.type != 'M' && parent.type != 'O') {
                    throw new Fail(Fail.INVALID_PARAMETER, "Objects are made in documents");
                }
                n.type = 'O';
                n.document = parent.type == 'M' ? parent : parent.document;
                n.absNo = n.document.nextAbsNo++;
                break;
            case "_Folder":
            case "_Project":
            case "_Document":
                if (parent.type == 'M' || parent.type == 'O') {
                    throw new Fail(Fail.INVALID_PARAMETER, "Containers are made in folders and projects");
                }
                n.type = kind.tag.equals("_Folder") ? 'F' : kind.tag.equals("_Project") ? 'P' : 'M';
                n.index = repo.nextModuleIndex++;
                break;
            default:
                throw new Fail(Fail.INVALID_PARAMETER, "Cannot create a " + kind.name);
        }
        repo.stampNew(n, user == null ? null : user.name);
        Element attributes = child(spec, "Attributes");
        if (attributes != null) {
            for (Element a : children(attributes, "Attribute")) {
                if (!"true".equals(a.getAttribute("remove"))) {
                    setValue(n, definition(n, a.getAttribute("attributeDefinitionID")), a.getAttribute("value"));
                }
            }
        }
        List<Node> siblings = parent.children;
        int sequence = spec.hasAttribute("childSequence") ? Integer.parseInt(spec.getAttribute("childSequence")) : 0;
        List<Node> visible = visibleChildren(parent);
        int at = sequence >= 1 && sequence <= visible.size() ? siblings.indexOf(visible.get(sequence - 1)) : siblings.size();
        siblings.add(at, n);
        if (n.type == 'O') {
            n.document.objects.put(n.absNo, n);
        } else {
            repo.modules.put(n.index, n);
        }
        return n;
    }

    // ----- attachments -----

    private String attachment(Request r) {
        Node n = resolve(r.param("objectGuid"));
        Attachment a = n.attachments.get(r.param("reference"));
        if (a == null) {
            throw new Fail(Fail.FILE_NOT_FOUND, "No attachment " + r.param("reference"));
        }
        if (!a.stateVerifier.equals(r.param("stateVerifier"))) {
            throw new Fail(Fail.BAD_STATE_VERIFIER, "The attachment has changed");
        }
        return dataSet(List.of(el("Attachment").a("type", a.type).a("encoded", "base64").text(a.base64)));
    }

    /**
     * @return the dc message naming the items changed since the last one, each with its container, at the next
     * sequence of the repository; null if nothing changed
     */
    String takeDcMessage() {
        if (repo.changed.isEmpty()) {
            return null;
        }
        Set<Node> items = new LinkedHashSet<>();
        for (Node n : repo.changed) {
            items.add(n);
            items.add(n.parent);
        }
        items.remove(null);
        repo.changed.clear();
        El set = el("dcset").a("ersSequence", ++repo.sequence);
        for (Node n : items) {
            set.add(el("dc").a("uri", repo.guid(n)).add(el("invalidation")));
        }
        return el("dcmessage").add(set).toString();
    }

    String nameOf(Node n) {
        String name = n.values.get(repo.definitionByName("Name").id);
        return name == null ? "" : name;
    }
}
