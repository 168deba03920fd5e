/*
 * Builds guids from strings through GuidFactory and checks the factory's type helper and the
 * guid's own methods against each other. The first test covers classification: database id,
 * module, folder, database root, container, discussion, view and the module an item belongs to.
 * The second covers baselines. A ":n" suffix makes a guid a separate item that still counts as a
 * version of the live one, and a trailing bare ':' is dropped when parsing. All checks use one
 * helper, taken from the object guid.
 */
package com.torlavex.festival.adapter.ers.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;

import org.junit.Test;

/**
 * The rules of ERS guids: what kind of item a guid names, and a baseline's items as versions of the live ones.
 */
public class ErsGuidTest {

    /**
     * The live module used throughout.
     */
    private final Guid document = GuidFactory.makeGuid("AB7e51-M4");
    /**
     * Item 12 of that module.
     */
    private final Guid object = GuidFactory.makeGuid("AB7e51-M4-12");
    private final GuidHelper helper = GuidFactory.getGuidTypeHelper(object);

    @Test
    public void helperAnswersFromTheString() {
        assertTrue(object instanceof ErsGuid);
        assertEquals("7e51", helper.getDatabaseId(object));
        assertTrue(helper.isGuidAnObject(object));
        assertFalse(helper.isGuidAContainer(object));
        assertTrue(helper.isGuidAModule(document) && helper.isGuidAContainer(document) && document.isModule());
        assertTrue(helper.isGuidAFolder(GuidFactory.makeGuid("AB7e51-F2")));
        assertTrue(helper.isGuidADatabaseRoot(GuidFactory.makeGuid("AB7e51-D1")));
        assertFalse(helper.isGuidAContainer(GuidFactory.makeGuid("AB7e51-L6")));
        // On the same item, a suffix starting with X counts as a discussion.
        assertTrue(helper.isGuidADiscussion(GuidFactory.makeGuid("AB7e51-M4-12X3")));
        // A suffix starting with C does not count as a discussion.
        assertFalse(helper.isGuidADiscussion(GuidFactory.makeGuid("AB7e51-M4-12C3")));
        assertTrue(helper.areBothInSameModule(object, document));
        assertEquals("AB7e51-M4", ((ErsGuid) object).getModuleDataIdentifier());
        assertEquals(document, ((ErsGuid) object).getContainingDocument());
        // Building item 12 from the module gives a guid equal to the parsed one.
        assertEquals(object, ((ErsGuid) document).getObject(12));
        assertEquals("3", helper.getViewId(GuidFactory.makeGuid("AB7e51-M4-V3")));
        // With no V segment, the view id is null, not an empty string.
        assertNull(helper.getViewId(object));
    }

    @Test
    public void versionsNameBaselines() {
        // The ":1" suffix turns the module guid into a baseline of it.
        Guid baseline = GuidFactory.makeGuid("AB7e51-M4:1");
        Guid baselineObject = ((ErsGuid) baseline).getObject(12);
        assertTrue(helper.isGuidABaseline(baseline));
        assertFalse(helper.isGuidABaseline(document));
        assertFalse(baselineObject.equals(object));
        // A baseline's item is an item of its own, a version of the live one.
        assertEquals("AB7e51-M4-12:1", baselineObject.getObjectId());
        // isEqualId fails even though isVersionOf holds on the next line, so callers must pick the
        // comparison they mean.
        assertFalse(baselineObject.isEqualId(object));
        assertTrue(baselineObject.isVersionOf(object) && object.isVersionOf(baselineObject));
        // The live item ranks later than its baseline version.
        assertTrue(object.isLaterThan(baselineObject));
        // A baseline item is not in the live module, even though it is a version of an item there.
        assertFalse(helper.areBothInSameModule(baselineObject, document));
        // The web tier leaves a trailing ':' where it strips a decoration.
        assertEquals(object, GuidFactory.makeGuid(object.getObjectId() + ":"));
        assertEquals(baselineObject, GuidFactory.makeGuid(baselineObject.getObjectId() + ":"));
        // The derived guid keeps the module and changes only the version part: baseline 1 with
        // argument 1 gives version 2.
        assertEquals("AB7e51-M4:2", helper.deriveVersionAmendedGuidImpl(baseline, 1).toString());
    }
}
