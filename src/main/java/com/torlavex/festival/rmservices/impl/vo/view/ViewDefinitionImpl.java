/*
 * Carries one document view's settings: identity and visibility, display and sort or filter flags,
 * an outline level, compressed node Guids and a column list. Everything but the columns is passed
 * through one long positional constructor; columns are attached afterwards with setColumns, so
 * getColumns returns null until then. toString joins every field into one comma-separated line.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;

import java.util.List;

public class ViewDefinitionImpl
    implements DocumentViewDefinition
{
    public static final long serialVersionUID = 1L;

    private String viewName;

    private Guid viewDefinitionGuid;

    private String visibility;

    private boolean showSorted;

    private boolean showFiltered;

    private boolean showGraphicsLinks;

    /**
     * Each _Setting flag is stored and returned apart from its plain counterpart, so the two may
     * differ.
     */
    private boolean showSorted_Setting;

    private boolean showDocExplorerLinks;

    private boolean showFiltered_Setting;

    private boolean showDocExplorer_Setting;

    private boolean isDefault;

    private List<Column> columns;

    private final boolean showPictures;
    
    private final boolean showChangeBars;

    /**
     * Stored as given with no range check.
     */
    private final int showLevel; 

    private final boolean showOutlining;

    private final boolean showGraphicsMode;

    /**
     * Kept by reference, not copied, and may be null; toString handles the null case.
     */
    private final List<Guid> compressedNodes;
    
    /**
     * Twelve of the seventeen parameters are booleans taken by position, so swapping two adjacent
     * arguments still compiles and silently changes the view; check the order against the
     * assignments below when adding a flag.
     */
    public ViewDefinitionImpl( final String viewName, final Guid viewDefinitionGuid,
                               final String visibility, final boolean showSorted,
                               final boolean showFiltered, final boolean showGraphicsLinks,
                               final boolean showSorted_Setting, final boolean showDocExplorerLinks,
                               final boolean showFiltered_Setting, final boolean showDocExplorer_Setting,
                               final boolean isDefault, final boolean showPictures, final boolean showChangeBars,
                               final int showLevel, final boolean showOutlining, final boolean showGraphicsMode,
                               final List<Guid> compressedNodes )
    {
        super();
        this.viewName = viewName;
        this.viewDefinitionGuid = viewDefinitionGuid;
        this.visibility = visibility;
        this.showSorted = showSorted;
        this.showFiltered = showFiltered;
        this.showGraphicsLinks = showGraphicsLinks;
        this.showSorted_Setting = showSorted_Setting;
        this.showDocExplorerLinks = showDocExplorerLinks;
        this.showFiltered_Setting = showFiltered_Setting;
        this.showDocExplorer_Setting = showDocExplorer_Setting;
        this.isDefault = isDefault;
        this.showPictures = showPictures;
        this.showChangeBars = showChangeBars;
        this.showLevel = showLevel;
        this.showOutlining = showOutlining;
        this.showGraphicsMode = showGraphicsMode;
        this.compressedNodes = compressedNodes;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getColumns.
     */
    public void setColumns( List<Column> columns )
    {
        this.columns = columns;
    }

    public Guid getViewGuid()
    {
        return viewDefinitionGuid;
    }

    public String getViewName()
    {
        return viewName;
    }

    public String getVisibility()
    {
        return visibility;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public boolean showDocExplorerLinks()
    {
        return showDocExplorerLinks;
    }
    
    public boolean showDocExplorer_Setting()
    {
        return showDocExplorer_Setting;
    }
    
    public boolean showFiltered()
    {
        return showFiltered;
    }
    
    public boolean showFiltered_Setting()
    {
        return showFiltered_Setting;
    }

    public boolean showGraphicsLinks()
    {
        return showGraphicsLinks;
    }
    
    public boolean showSorted()
    {
        return showSorted;
    }

    public boolean showSorted_Setting()
    {
        return showSorted_Setting;
    }

    /**
     * Returns null before setColumns is called.
     */
    public List<Column> getColumns()
    {
        return columns;
    }
    public boolean showPictures()
    {
        return showPictures;
    }

    public boolean showChangeBars()
    {
        return showChangeBars;
    }

    public int showLevel()
    {
        return showLevel;
    }

    public boolean showOutlining()
    {
        return showOutlining;
    }

    public boolean showGraphicsMode()
    {
        return showGraphicsMode;
    }

    /**
     * Returns the same list passed to the constructor, null included.
     */
    public List<Guid> getCompressedNodes()
    {
        return compressedNodes;
    }


    /**
     * Appends the fields in constructor order, with columns inserted right after isDefault, each
     * followed by a comma and space, then the compressed nodes in braces.
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(); 
        buffer.append(viewName);
        buffer.append(", ");
        buffer.append(viewDefinitionGuid);
        buffer.append(", ");
        buffer.append(visibility);
        buffer.append(", ");
        buffer.append(showSorted);
        buffer.append(", ");
        buffer.append(showFiltered);
        buffer.append(", ");
        buffer.append(showGraphicsLinks);
        buffer.append(", ");
        buffer.append(showSorted_Setting);
        buffer.append(", ");
        buffer.append(showDocExplorerLinks);
        buffer.append(", ");
        buffer.append(showFiltered_Setting);
        buffer.append(", ");
        buffer.append(showDocExplorer_Setting);
        buffer.append(", ");
        buffer.append(isDefault);
        buffer.append(", ");
        // An unset column list appends the text null, since StringBuffer.append writes null for a
        // null reference.
        buffer.append(columns);
        buffer.append(", ");
        buffer.append(showPictures);
        buffer.append(", ");
        buffer.append(showChangeBars);
        buffer.append(", ");
        buffer.append(showLevel);
        buffer.append(", ");
        buffer.append(showOutlining);
        buffer.append(", ");
        buffer.append(showGraphicsMode);
        buffer.append(", ");
        // Each node Guid is followed by a comma with no space, so two nodes a and b give {a,b,}
        // and an empty or null list gives {}.
        buffer.append("{");
        if (null != getCompressedNodes()) {
            // Calls getCompressedNodes rather than the field, so an override of the getter changes
            // what is printed.
            for (Guid compressed : getCompressedNodes()) {
                buffer.append(compressed);
                buffer.append(",");
            }   
        }
        buffer.append("}");
        return buffer.toString();
    }
}
