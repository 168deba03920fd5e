/*
 * Pairs a column's value type with a flag marking it as the main column; both are fixed in the
 * constructor and only read afterwards.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.ColumnType;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@Immutable
@ThreadSafe
public class ColumnTypeImpl
    implements ColumnType
{
    
    private final ValueType type;

    private final boolean isMainColumn;
    
    /**
     * The flag comes first and the value type second.
     */
    public ColumnTypeImpl (final boolean isMainColumn, 
                           final ValueType valueType)
    {
        this.isMainColumn= isMainColumn;
        this.type = valueType;
    }

    public ValueType getType ()
    {
        return type;
    }
    
    public boolean isMainColumn()
    {
        return isMainColumn;
    }
}
