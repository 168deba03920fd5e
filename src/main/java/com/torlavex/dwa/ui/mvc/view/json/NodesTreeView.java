/*
 * Renders the model's tree nodes as a flat JSON array with one object per node. A document node
 * gets a decorated guid built from its guid, baseline index and last-modified time. When it has
 * baselines, an extra BASELINE_SUMMARY object follows it in the same array. Other nodes use their
 * plain object id.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class NodesTreeView extends DWAJSONView
                           implements WebConstants.NodesTreeViewDefinition
{

  public NodesTreeView( MessageSource messageSource, JSONWriter.Mode viewMode )
  {
    super( messageSource, viewMode );
  }

  protected void renderMergedOutputModel( JSONWriter jsonWriter,
                                          Map        modelMap,
                                          HttpServletRequest  request,
                                          HttpServletResponse response )
    throws Exception
  {
    // The list must be present, because the loop below iterates it without a null check.
    List<TreeNode> treeNodes = (List)modelMap.get( "TREE_NODES" );

    // The outer array is opened and closed here, and writeDatabaseContents adds one or two
    // complete objects to it per node.
    jsonWriter.array();

    for (TreeNode treeNode : treeNodes)
    {
      writeDatabaseContents( treeNode, jsonWriter );
    }
    // finish explorer array
    jsonWriter.endArray();
  }

  protected void writeDatabaseContents( TreeNode treeNode, JSONWriter writer )
    throws Exception
  {
    // These stay 0 and null for non-document nodes, so only document nodes can produce a summary
    // entry.
    int baselineCount = 0;
    String baselineGuid = null;

    writer.object();
    writer.key("mainAttribute");
    writer.value(treeNode.getPrimaryAttributeValue());

    writer.key("moduleType");
    writer.value(treeNode.getType().toString());

    writer.key("deleted");
    writer.value(treeNode.isDeleted());

    // A node without a parent omits the parent key entirely instead of writing null.
    if (null != treeNode.getParent())
    {
      writer.key("parent");
      writer.value( treeNode.getParent().getObjectId() );
    }

    writer.key("guid");
    if (treeNode instanceof DocumentTreeNode) {
      DocumentTreeNode documentTreeNode = (DocumentTreeNode)treeNode;

      BaselineIndexType baselineIndex = documentTreeNode.getBaselineIndex();
      long timestamp = documentTreeNode.getLastModifiedTimestamp();

      // The decorated guid is also kept for the summary entry, so both entries carry the same
      // document guid.
      String fullGuid = DWAUtils.decorateGuid( documentTreeNode.getGuid(), baselineIndex, timestamp );
      writer.value(fullGuid);

      baselineCount = documentTreeNode.getBaselineCount();
      baselineGuid = fullGuid;

      // Only baseline entries carry a baseline name.
      if (treeNode.getType() == Node.Type.BASELINE_ENTRY) {
        writer.key( "baselineName" );
        writer.value( documentTreeNode.getBaselineName() );
      }
    }
    else
    {
      writer.value( treeNode.getGuid().getObjectId() );
    }

    // The node object is closed before the summary is written, so the summary becomes a sibling in
    // the array and not a nested child.
    writer.endObject();

    // For a document with 3 baselines, the summary title is the localized indicator label with 3
    // as its argument, and the entry repeats the node's mainAttribute.
    if (baselineCount > 0) {
      writer.object();
      writer.key( "baselineSummaryTitle" );
      writer.value( getMessageSource().getMessage(DWAGlobalisationKey.EXPLORER_PANE_BASELINE_INDICATOR_LABEL, new Object[] { baselineCount }) );
      writer.key( "moduleType" );
      writer.value( "BASELINE_SUMMARY" );
      writer.key( "guid" );
      writer.value( baselineGuid );
      writer.key( "mainAttribute" );
      writer.value( treeNode.getPrimaryAttributeValue() );
      writer.endObject();
    }
  }
}
