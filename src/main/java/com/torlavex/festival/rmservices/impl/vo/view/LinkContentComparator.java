package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 *  Use the collator to sort links based on:
 *    - Document Name (internal links) or Description (external links)
 *    - Document Guid (internal links)
 *    - Link Direction
 *
 */
public class LinkContentComparator
    implements Comparator<LinkContent> {


    /**
     * The collator that is used to perform the comparison.
     */
    private java.text.Collator collator;

    /**
     * Default constructor
     */
    public LinkContentComparator() {
        // SECONDARY strength makes names that differ only in letter case compare as equal, while
        // accents still count.
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.SECONDARY);
    }


    /**
     * Constructor
     * 
     * @param locale
     *            The locale that the collator will operate on.
     */
    public LinkContentComparator ( final Locale locale)
    {
        this.collator = Collator.getInstance(locale);
        this.collator.setStrength(Collator.SECONDARY);
    }
    
    /*
     * Sort the links based on the following factors; both links must be of the same class:
     *    - For Internal Links: document name, then document guid, then direction
     *    - For External Links: description, then direction
     */
    public int compare(LinkContent link1, LinkContent link2) {
        // Null links and links of different classes are treated as invariant violations, not given
        // an order, so any list sorted with this comparator must hold one concrete link type and
        // no nulls.
        if ((null == link1) || (null == link2)) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Cannot compare null LinkContent"});
        }
        if (link1.getClass() != link2.getClass()) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Cannot compare Different LinkContent"});
        }

        if (link1 instanceof InternalLinkContent) {
            InternalLinkContent compareLink1 = (InternalLinkContent) link1;
            InternalLinkContent compareLink2 = (InternalLinkContent) link2;
            String link1Guid = compareLink1.getDocumentGuid().toString();
            String link2Guid = compareLink2.getDocumentGuid().toString();

            // The check uses the collator, so two names that differ only in case fall through to
            // the Guid and direction tie-breaks.
            if (collator.compare(compareLink1.getDocumentName(), compareLink2.getDocumentName()) != 0) {
                // Name comparison based on locale and strength
                return collator.compare(compareLink1.getDocumentName(), compareLink2.getDocumentName());
            } else if (!link1Guid.equals(link2Guid)) {
                // Same name. Compare the guids
                return link1Guid.compareTo(link2Guid);
            } else if (!compareLink1.getDirection().equals(compareLink2.getDirection())) {
                // Same guid. Compare the direction
                return compareLink2.getDirection().compareTo(compareLink1.getDirection());
            }
        } else if (link1 instanceof ExternalLinkContent) {
            ExternalLinkContent compareLink1 = (ExternalLinkContent) link1;
            ExternalLinkContent compareLink2 = (ExternalLinkContent) link2;

            if (collator.compare(compareLink1.getDescription(), compareLink2.getDescription()) != 0) {
                // Compare name
                return collator.compare(compareLink1.getDescription(), compareLink2.getDescription());
            } else if (!compareLink1.getDirection().equals(compareLink2.getDirection())) {
                // Same name. Compare direction
                return compareLink2.getDirection().compareTo(compareLink1.getDirection());
            }
        }
        // Equal links, and any LinkContent type that is neither internal nor external, compare as
        // 0.
        return 0;

    }
}
