package stubs.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.repository.Repository.Node;

/**
 * Stand-in for the repository server (see RepositoryServer): runs the folder and project scripts the adapter's
 * generic operations send with RunDXL. It recognises their calls (createFolderOrProject, removeContainer,
 * updateContainerName, getChildrenOfContainer, getNodeBasicDetails of getItemFromGuid, getRecentLinkText) and answers the script's
 * result string bare, as the adapter reads it; items are given as "guid;name;type" with type Formal, Folder or
 * Project, several joined by ",". Any other script gets a failure Status.
 */
final class Dxl {

    private Dxl() {
    }

    private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern PARENT = Pattern.compile("string\\s+parent\\s*=\\s*" + STRING);
    private static final Pattern CREATE = Pattern.compile(
            "createFolderOrProject\\(\\s*" + STRING + "\\s*,\\s*(true|false)\\s*,\\s*parent\\s*\\)");
    private static final Pattern REMOVE = Pattern.compile("removeContainer\\(\\s*" + STRING + "\\s*\\)");
    private static final Pattern RENAME = Pattern.compile(
            "updateContainerName\\(\\s*" + STRING + "\\s*,\\s*" + STRING + "\\s*\\)");
    private static final Pattern CHILDREN = Pattern.compile("getChildrenOfContainer\\(\\s*" + STRING + "\\s*\\)");
    private static final Pattern ITEM = Pattern.compile("getItemFromGuid\\(\\s*" + STRING + "\\s*\\)");
    private static final Pattern RECENT_LINK = Pattern.compile("getRecentLinkText\\(\\s*\\)");

    static String run(ErsHandler handler, Repository repo, String script, Repository.User user) {
        // A script run through eval arrives as one quoted string: its own quotes are escaped once more.
        String s = script;
        while (s.contains("\\\"") && !CREATE.matcher(s).find() && !REMOVE.matcher(s).find()
                && !RENAME.matcher(s).find() && !CHILDREN.matcher(s).find() && !ITEM.matcher(s).find()
                && !RECENT_LINK.matcher(s).find()) {
            s = unescape(s);
        }
        Matcher m;
        if ((m = CREATE.matcher(s)).find()) {
            Matcher parent = PARENT.matcher(s);
            if (!parent.find()) {
                throw new Fail(Fail.MISSING_PARAMETER, "createFolderOrProject needs its parent");
            }
            return create(handler, repo, handler.resolveLive(unescape(parent.group(1))), unescape(m.group(1)),
                    Boolean.parseBoolean(m.group(2)), user == null ? null : user.name);
        }
        if ((m = REMOVE.matcher(s)).find()) {
            Node n = container(handler, repo, unescape(m.group(1)));
            n.deleted = true;
            return "true";
        }
        if ((m = RENAME.matcher(s)).find()) {
            Node n = container(handler, repo, unescape(m.group(1)));
            n.values.put(repo.definitionByName("Name").id, unescape(m.group(2)));
            repo.stampModification(n, user == null ? null : user.name);
            return "true";
        }
        if ((m = CHILDREN.matcher(s)).find()) {
            List<String> entries = new ArrayList<>();
            for (Node c : ErsHandler.visibleChildren(container(handler, repo, unescape(m.group(1))))) {
                entries.add(details(handler, repo, c));
            }
            return String.join(",", entries);
        }
        if ((m = ITEM.matcher(s)).find() && s.contains("getNodeBasicDetails")) {
            return details(handler, repo, container(handler, repo, unescape(m.group(1))));
        }
        if (RECENT_LINK.matcher(s).find()) {
            // The link most recently made is the last the repository holds; its text is its link module's name.
            return repo.links.isEmpty() ? "" : handler.nameOf(repo.modules.get(repo.links.get(repo.links.size() - 1).linkModule));
        }
        throw new Fail(Fail.INVALID_COMMAND, "Script not served by this server");
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                out.append(next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static Node container(ErsHandler handler, Repository repo, String guid) {
        Node n = handler.resolveLive(guid);
        if (n.type == 'O' || n.type == 'L') {
            throw new Fail(Fail.INVALID_PARAMETER, "Not a container: " + guid);
        }
        return n;
    }

    private static String details(ErsHandler handler, Repository repo, Node n) {
        String type = n.type == 'M' ? "Formal" : n.type == 'F' ? "Folder" : n.type == 'P' ? "Project" : "Database";
        return repo.guid(n) + ";" + handler.nameOf(n) + ";" + type;
    }

    private static String create(ErsHandler handler, Repository repo, Node parent, String name, boolean project,
            String user) {
        if (parent.type != 'D' && parent.type != 'F' && parent.type != 'P') {
            throw new Fail(Fail.INVALID_PARAMETER, "Folders and projects are made in folders and projects");
        }
        Node n = new Node();
        n.type = project ? 'P' : 'F';
        n.index = repo.nextModuleIndex++;
        n.kind = repo.kindByTag(project ? "_Project" : "_Folder");
        n.parent = parent;
        n.values.put(repo.definitionByName("Name").id, name);
        n.values.put(repo.definitionByName("_Created On").id, Repository.now().substring(0, 10));
        if (user != null) {
            n.values.put(repo.definitionByName("_Created By").id, user);
        }
        repo.stampModification(n, user);
        parent.children.add(n);
        repo.modules.put(n.index, n);
        return repo.guid(n);
    }
}
