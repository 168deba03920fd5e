package com.torlavex.festival.rest;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rest.result.DocumentMappingResult;
import com.torlavex.festival.rest.result.DocumentResult;
import com.torlavex.festival.rmservices.vo.core.TreeNode;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

public interface RestService {
	
	/**
	 * Creates Container entries
	 * @param title - The new resource container title 
	 * @param isProject - Whether the new container is a project
	 * @param parentPackageUrn - The parent package Urn
	 */
	Urn createFolderOrProject(String title, boolean isProject, Urn parentPackageUrn);
	
	/**
	 * Removes Container entries 
	 * @param containerUrn - The URN of the container to be removed
	 */
	void removeContainer(Urn containerUrn);
	
	/**
	 * Updates Container entries
	 * @param containerUrn - The URN of the container to be updated
	 * @param title - The new resource container title
	 * @param updatedDate - The time of the change 
	 */
	void updateContainer(Urn containerUrn, String title, Date updatedDate);
	
	/**
	 * Returns a list of Containers by:
	 * 
	 * 1) If parent (dm package) provided : returns all children of parent
	 * 2) If no parent (null) is provided: returns all DM packages (dataspaces)
	 * 
	 * @param parent
	 * @return list of containers (packages or folders)
	 */
	List<TreeNode> getChildrenBasicDetails(Urn parent);
	
	/**
	 * Returns details regarding a given container
	 * 
	 * @param urn
	 * @return details of the given package (dataspace)
	 */
	TreeNode getBasicDetails(Urn urn);
	
	/**
	 * Returns GUID of the container represented by the given urn.
	 * 
	 * @param urn
	 * @return the container GUID
	 */
	Guid getGuid(Urn urn);
	
	/**
	 * Returns URN of the container represented by the given GUID.
	 * 
	 * @param guid
	 * @return the container URN
	 */
	public Urn getUrn(final Guid guid);
	
	/**
	 * Returns the GUID of the root parent-module of the container represented by the given urn.
	 * 
	 * @param urn
	 * @return the GUID of root parent-module
	 */
	Guid getRootGuid(Urn urn);
	
	/**
	 * Writes doc to RM with the given document metadata
	 * 
	 * @param stream
	 * @param parentUrn
	 * @param integrationId
	 * @return DocumentResult
	 */
	DocumentResult writeDocument(InputStream stream, Urn parentUrn, String integrationId);
	
	/**
	 * Retrieves doc mapping data (doors url, mapping for all the objects in the document)
	 * 
	 * @param docModuleUrn
	 * @param integrationId
	 * @return DocumentMappingResult
	 */
	DocumentMappingResult getDocumentMapping(Urn docModuleUrn, String integrationId);
	
	/**
	 * Writes the given attachment to RM
	 * 
	 * @param docModuleUrn
	 * @param stream
	 * @param integrationId
	 */
	void writeAttachment(Urn docModuleUrn, InputStream stream, String integrationId);

}
