package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.TreeNode;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders tree nodes by their names in the user's language, ignoring case; nodes of the same name by their guids.
 */
public class TreeNodeComparator implements Comparator<TreeNode> {

    private final Collator collator;

    public TreeNodeComparator(Locale locale) {
        this.collator = Collator.getInstance(locale);
        // SECONDARY strength ignores case but keeps accents, so "a" and "A" compare equal while
        // "a" and "á" do not.
        this.collator.setStrength(Collator.SECONDARY);
    }

    public int compare(TreeNode node1, TreeNode node2) {
        // an unreadable node has no name and sorts first
        String name1 = node1.getPrimaryAttributeValue() == null ? "" : node1.getPrimaryAttributeValue();
        String name2 = node2.getPrimaryAttributeValue() == null ? "" : node2.getPrimaryAttributeValue();
        int order = collator.compare(name1, name2);
        if (order != 0) {
            return order;
        }
        // Names that tie are ordered by the guid's string form, so nodes with different guid
        // strings never compare as 0.
        return node1.getGuid().toString().compareTo(node2.getGuid().toString());
    }
}
