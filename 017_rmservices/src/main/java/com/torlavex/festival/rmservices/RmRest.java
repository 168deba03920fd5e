package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.TreeNode;

import java.util.Date;
import java.util.List;

/**
 * The hierarchy services of the older REST interface.
 */
public interface RmRest {

    Urn createFolderOrProject(String title, boolean isProject, Urn parentPackageUrn);

    void removeContainer(Urn containerUrn);

    void updateContainer(Urn containerUrn, String title, Date updatedDate);

    List<TreeNode> getChildrenBasicDetails(Urn parent);

    TreeNode getBasicDetails(Urn urn);

    Guid getGuid(Urn urn);

    Urn getUrn(Guid guid);

    Guid getRootGuid(Urn urn);
}
