package com.torlavex.festival.generalservices.identity;

/**
 * Read-only queries on a guid; each factory supplies its own implementation for the guid format it
 * understands.
 */
public interface GuidHelper {


  //--------------------------------------------------------------------------------------------------------------------
  // Type Checking
  //--------------------------------------------------------------------------------------------------------------------
  /**
   * Returns true if the guid is an Object in a module
   *
   * @param guid the guid to check
   * @return boolean - whether the guid refer to an object from a module
   */
  boolean isGuidAnObject(Guid guid);


  /**
   * Returns true if the Guid is for a Discussion
   *
   * @param guid the guid to check
   * @return boolean - true if the guid is for a discussion
   */
  boolean isGuidADiscussion(Guid guid);

  /**
   * Returns true if the Guid is for a Module File
   *
   * @param guid the guid to check
   * @return boolean - true if the guid is for a module
   */
  boolean isGuidAModule(Guid guid);

  /**
   * Returns true if the Guid is for a link module, a container of links
   *
   * @param guid the guid to check
   * @return boolean - true if the guid is for a link module
   */
  boolean isGuidALinkModule(Guid guid);

  /**
   * Returns true if the Guid is for a Folder
   *
   * @param guid the guid to check
   * @return boolean - true if guid is for a folder
   */
  boolean isGuidAFolder(Guid guid);

  /**
   * Returns true if the Guid is for a database root
   *
   * @param guid the guid to check
   * @return boolean - true is guid is for a database root
   */
  boolean isGuidADatabaseRoot(Guid guid);

  /**
   * Returns true if a Guid is for a container e.g. Module, Document, Folder or Project
   *
   * @param guid the guid to check
   * @return boolean - true is guid is for a container of objects
   */
  boolean isGuidAContainer(Guid guid);


  /**
   * Checks to see if two Guids are both in the same container
   *
   * @param guid the first guid
   * @param otherGuid the guid to be checked
   * @return true if otherGuid is in the same container as guid
   *         false otherwise
   */
  boolean areBothInSameModule(Guid guid, Guid otherGuid);


  //--------------------------------------------------------------------------------------------------------------------
  // Link related Methods
  //--------------------------------------------------------------------------------------------------------------------


  /**
   * Derive a guid from the prototype guid with its version amended by the given amount.
   *
   * @param prototypeGuid the guid to derive from
   * @param versionToIncrementBy the version amount
   * @return the version amended guid
   */
  Guid deriveVersionAmendedGuidImpl(Guid prototypeGuid, long versionToIncrementBy);


  /**
   * Use only on guids that name a link.
   */
  public Guid getLinkTargetModuleGuid(Guid guid);

  int getLinkTargetAbsoluteNumber(Guid guid);

  /**
   * Use only on guids that name a link.
   */
  Guid getLinkSourceModuleGuid(Guid guid);

  int getLinkSourceAbsoluteNumber(Guid guid);


  //--------------------------------------------------------------------------------------------------------------------
  // Metadata Methods - to be used with care
  //--------------------------------------------------------------------------------------------------------------------



  String getDatabaseId(Guid guid);

  /**
   * Obtain the view part value.
   *
   * @param guid the guid to read
   * @return the view part of the Guid
   */
  String getViewId(Guid guid);

  /**
   * Returns true if the Guid represents a Baseline
   *
   * @param guid the guid to check
   */
  boolean isGuidABaseline(Guid guid);

}
