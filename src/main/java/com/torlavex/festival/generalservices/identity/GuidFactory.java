package com.torlavex.festival.generalservices.identity;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.util.FactoryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * \addtogroup GeneralServices
 *
 * <h1>GuidFactory</h1>
 *
 * Guid factory is a static class that centralises the creation of GUIDs. It is controlled, and implemented by specialised sub
 * classes that know how to manufacture guids that satisfy/validate the specific rules for each guid type.
 *
 * The sub classes are listed, comma separated, in the GUID_FACTORIES configuration property; each static method asks
 * them in turn and delegates to the first one that accepts the input.
 *
 * To get from an object guid to the set that holds its discussions, GuidFactory.deriveDiscussionsObjectSetGuid(Guid) is used.
 *
 * Fixed (GUID -> GUID) methods also exist to create the discussions container for the set, and the comment set Guid.
 */
@ThreadSafe
@Immutable
public abstract class GuidFactory {

  //--------------------------------------------------------------------------------------------------------------------
  // State and initialisation
  //--------------------------------------------------------------------------------------------------------------------

  private static final GuidFactory[] factories;

  static {
    // Runs once when the class loads. An entry that cannot be instantiated stops the class from
    // initialising, and later uses then fail with NoClassDefFoundError.
    List<GuidFactory> factList = new ArrayList<GuidFactory>();
  	// Only the property's default value is read, so a runtime setting of GUID_FACTORIES has no
  	// effect here.
  	String factoryNames = ConfigurationDefinition.StringProperty.GUID_FACTORIES.getDescriptor().getDefaultValue();
  	// Names are split on commas and trimmed. The order of the list is the order of precedence,
  	// because every lookup takes the first match.
  	StringTokenizer st = new StringTokenizer(factoryNames, ",");
  	while (st.hasMoreTokens()) {
  	  String factoryClassname = st.nextToken().trim();
  	  GuidFactory factory = (GuidFactory) FactoryHelper.createInstance(factoryClassname);
  	  factList.add(factory);
  	}
    factories = factList.toArray(new GuidFactory[factList.size()]);
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------------------------------------------------

  /**
   * Manufacture a GUID from its String representation
   *
   * @param guidStr The guid value.
   * @return a Guid object for the provided guid representation
   */
  static public Guid makeGuid(String guidStr) {
    // If two factories accept the same string, the earlier one in the configuration wins.
    for (GuidFactory factory : factories) {
      if (factory.canCreate(guidStr)) {
        return factory.makeGuidImpl(guidStr);
      }
    }
    // Reached when no factory accepts the string, including when the list is empty.
    throw new InternalException(InternalException.Reason.INVALID_GUID, guidStr);
  }

  static public Guid deriveVersionIncrementedGuid(Guid guid, long version) {
    for (GuidFactory factory : factories) {
      // Chooses the factory from the guid's string form, the same test makeGuid uses, so a guid is
      // routed to the factory that parsed it.
      if (factory.canCreate(guid.toString())) {
        return factory.deriveVersionAmendedGuidImpl(guid, version);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, guid);
  }

  protected abstract Guid deriveVersionAmendedGuidImpl(Guid prototypeGuid, long version);
  protected abstract Guid makeGuidImpl(String guidStr);
  protected abstract boolean canCreate(String guidStr);

  protected abstract boolean canMake(Guid guid);
  protected abstract boolean canMake(Urn repositoryIndicatorUrn);


  //--------------------------------------------------------------------------------------------------------------------
  // Discussion methods
  //--------------------------------------------------------------------------------------------------------------------

  static public Guid createDiscussionGuid(Guid prototypeGuid) {
    for (GuidFactory factory : factories) {
      if (factory.canCreate(prototypeGuid.toString())) {
        return factory.createDiscussionGuidImpl(prototypeGuid);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
  }
  protected abstract Guid createDiscussionGuidImpl(Guid prototypeGuid);

  static public Guid makeObjectGuid(Guid repositoryGuid, String moduleIndex, String absoluteNo) {
    for (GuidFactory factory : factories) {
      // Unlike most lookups here, this one selects by canMake on the guid rather than by canCreate
      // on its text.
      if (factory.canMake(repositoryGuid)) {
        return factory.makeObjectGuidImpl(repositoryGuid, moduleIndex, absoluteNo);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, repositoryGuid);
  }
  protected abstract Guid makeObjectGuidImpl(Guid repositoryGuid, String moduleIndex, String absoluteNo);

  /**
   * Generate a discussion guid for a container in the provided repository, using the first factory that can make
   * guids for the repository URN.
   *
   * @param baseUri The URN of the repository.
   * @param moduleIndex A unique numeric id for the container within the repository.
   * @param absoluteNo The absolute number for the container within the repository.
   * @param objectTypeIdentifier identifies the kind of object the guid is made for.
   * @return the Guid made by the matching factory
   */
  static public Guid makeDiscussionGuid(Urn baseUri, String moduleIndex, String absoluteNo, String objectTypeIdentifier) {
	  for (GuidFactory factory : factories) {
		  if (factory.canMake(baseUri)) {
			  return factory.makeDiscussionGuidImpl(baseUri, moduleIndex, absoluteNo, objectTypeIdentifier);
		  }
	  }
	  // Exceptions from canMake or from the chosen factory pass through here, unlike
	  // makeCommentGuid.
	  throw new InternalException(InternalException.Reason.INVALID_GUID, baseUri);
  }
  protected abstract Guid makeDiscussionGuidImpl(Urn baseUri, String moduleIndex, String absoluteNo, String objectTypeIdentifier);

  /**
   * Generate a comment guid for a container in the provided repository, using the first factory that can make
   * guids for the repository URN without failing.
   *
   * @param baseUri The URN of the repository.
   * @param moduleIndex A unique numeric id for the container within the repository.
   * @param absoluteNo The absolute number for the container within the repository.
   * @param objectTypeIdentifier identifies the kind of object the guid is made for.
   * @return the Guid made by the matching factory
   */
  static public Guid makeCommentGuid(Urn baseUri, String moduleIndex, String absoluteNo, String objectTypeIdentifier) {
	  // A RuntimeException from one factory is swallowed and the next factory is tried; the cause
	  // is lost, and only INVALID_GUID is reported if all fail.
	  for (GuidFactory factory : factories) {
		  try {
			  if (factory.canMake(baseUri)) {
				  return factory.makeCommentGuidImpl(baseUri, moduleIndex, absoluteNo, objectTypeIdentifier);
			  }
		  } catch (RuntimeException e) {
			  // gobble up runtime exceptions and walk on to the next factory
		  }
	  }
	  throw new InternalException(InternalException.Reason.INVALID_GUID, baseUri);
  }
  protected abstract Guid makeCommentGuidImpl(Urn baseUri, String moduleIndex, String absoluteNo, String objectTypeIdentifier);

  static public Guid createCommentGuid(Guid prototypeGuid) {
    for (GuidFactory factory : factories) {
      if (factory.canCreate(prototypeGuid.toString())) {
        return factory.createCommentGuidImpl(prototypeGuid);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
  }
  protected abstract Guid createCommentGuidImpl(Guid prototypeGuid);

  /**
   * Generate a guid for an object directly from the guid of its container.
   *
   * @param moduleGuid  - Container's guid.
   * @param absoluteNo    - Objects absolute number.
   * @return Guid for the given module guid and absolute number.
   */
  static public Guid makeObjectGuid(Guid moduleGuid, Integer absoluteNo) {
    for (GuidFactory factory : factories) {
      if (factory.canMake(moduleGuid)) {
        // The Integer is passed through unchanged, so a null absolute number reaches the
        // implementation.
        return factory.makeObjectGuidImpl(moduleGuid, absoluteNo);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, moduleGuid);
  }
  protected abstract Guid makeObjectGuidImpl(Guid moduleGuid, Integer absoluteNo);


  static public Guid deriveDiscussionsObjectSetGuid(Guid prototypeGuid) {
    for (GuidFactory factory : factories) {
      if (factory.canCreate(prototypeGuid.toString())) {
        return factory.deriveDiscussionsObjectSetGuidImpl(prototypeGuid);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
  }
  protected abstract Guid deriveDiscussionsObjectSetGuidImpl(Guid prototypeGuid);

  /**
   * Return a guid for the locator of the discussions object set derived from the given guid.
   *
   * @param prototypeGuid the guid to derive from
   * @return the derived locator guid
   */
  static public Guid deriveDiscussionsObjectSetLocatorGuid(Guid prototypeGuid) {
	  for (GuidFactory factory : factories) {
		  if (factory.canCreate(prototypeGuid.toString())) {
			  return factory.deriveDiscussionsObjectSetLocatorGuidImpl(prototypeGuid);
		  }
	  }
	  throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
  }
  protected abstract Guid deriveDiscussionsObjectSetLocatorGuidImpl(Guid prototypeGuid);

  static public Guid deriveCommentSetGuid(Guid prototypeGuid) {
    for (GuidFactory factory : factories) {
      if (factory.canCreate(prototypeGuid.toString())) {
        return factory.deriveCommentSetGuidImpl(prototypeGuid);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
  }
  protected abstract Guid deriveCommentSetGuidImpl(Guid prototypeGuid);

  static public Guid createDiscussionsObjectSetGuid(Guid prototypeGuid) {
    for (GuidFactory factory : factories) {
      if (factory.canCreate(prototypeGuid.toString())) {
        return factory.createDiscussionsObjectSetGuidImpl(prototypeGuid);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
  }
  protected abstract Guid createDiscussionsObjectSetGuidImpl(Guid prototypeGuid);

  /**
   * Return the guid of the discussion indicator map derived from the given guid.
   *
   * @param prototypeGuid - the guid to derive from.
   * @return the derived discussion indicator map guid
   */
  static public Guid deriveDiscussionIndicatorMapGuid(Guid prototypeGuid) {
    for (GuidFactory factory : factories) {
      if (factory.canCreate(prototypeGuid.toString())) {
        return factory.deriveDiscussionIndicatorMapGuidImpl(prototypeGuid);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
  }
  protected abstract Guid deriveDiscussionIndicatorMapGuidImpl(Guid prototypeGuid);



  static public Guid makeModuleGuid(Guid prototypeGuid) {
    for (GuidFactory factory : factories) {
      if (factory.canCreate(prototypeGuid.toString())) {
        return factory.makeModuleGuidImpl(prototypeGuid);
      }
    }
    throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
  }
  protected abstract Guid makeModuleGuidImpl(Guid prototypeGuid);


  /**
   * Picks the helper from the same factory that would accept the guid's string form.
   */
  static public GuidHelper getGuidTypeHelper(Guid guid) {
	  for (GuidFactory factory : factories) {
	      if (factory.canCreate(guid.toString())) {
	        return factory.getGuidTypeHelperImpl(guid);
	      }
	    }
	    throw new InternalException(InternalException.Reason.INVALID_GUID, guid);
  }
  protected abstract GuidHelper getGuidTypeHelperImpl(Guid guid);
}
