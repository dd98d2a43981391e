/*
 * Parses one binary resource into flat arrays of shorts and ints, where each section is a count
 * followed by fixed-width records, and keeps up to eight images alongside them. load reads the
 * sections in a fixed order that must match the stream byte for byte: a discarded header, then
 * points, tiles, segment ranges, vertex groups, four kinds of int-tailed records, and finally
 * links. Records stay packed, so record i of a section starts at i times its width. copyFrom lets
 * another instance share the parsed arrays without reading the resource again.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Actor
{
    public short[] pointPairs;        // 2 per point
    public short[] tileQuads;        // 4 per tile
    public short[] commands;        // 4 per segment
    public short[] vertexData;        // 4 per vertex
    private int[] objectData;        // 5 per object
    private int[] triggerData;        // 3 per trigger
    private int[] spawnData;        // 3 per spawn
    private int[] itemData;        // 5 per item
    public short[] linkData;        // 2 per link
    /**
     * The end index is inclusive: it is the last commands slot written for that range, so a range
     * of 2 segments starting at 0 ends at 7.
     */
    public short[] tileRanges;        // 2 per range: startIdx, endIdx
    /**
     * Holds, for each group, the number of vertices read before that group, not a vertexData
     * offset; multiply by 4 to reach the group's first value.
     */
    private short[] groupStarts;
    public boolean loaded = false;

    /**
     * Eight slots, matching the bounds that setImage checks.
     */
    public Image[] images = new Image[8];
    
    /**
     * Package-private, so instances come only from the unnamed package; arrays stay null until
     * load or copyFrom fills them.
     */
    Actor()
    {
    }

    /**
     * Indices outside 0 to 7 are ignored silently instead of throwing.
     */
    public final void setImage( int index, Image img )
    {
        if ( index >= 0 && index < 8 )
        {
            this.images[index] = img;
        }
    }

    public final void load( String resource )
    {
        DataInputStream in = new DataInputStream( GameCanvas.openResource( new String().getClass(), resource ) );
        // Every read below advances the same stream, so the order of the sections is the file
        // format; reading one field too many or too few shifts every later section.
        try
        {
            // header fields are read and skipped
            in.readShort();
            
            in.readUTF();
            
            // The count is a signed byte, so at most 127 points; a negative count makes the
            // allocation throw into the catch below.
            byte pointCount = in.readByte();
            this.pointPairs = new short[ pointCount << 1 ];
            for ( int i = 0; i < pointCount; i++ )
            {
                this.pointPairs[i << 1] = in.readShort();
                this.pointPairs[( i << 1 ) + 1] = in.readShort();
            }
            
            short tileCount = in.readShort();
            this.tileQuads = new short[tileCount << 2];
            for ( int i = 0; i < tileCount; i++ )
            {
                this.tileQuads[i << 2] = in.readShort();
                // The second field is a signed byte widened to short, so it holds -128 to 127.
                this.tileQuads[( i << 2 ) + 1] = (short)in.readByte();
                this.tileQuads[( i << 2 ) + 2] = in.readShort();
                this.tileQuads[( i << 2 ) + 3] = in.readShort();
            }
            
            // The total slot count is stored first, and the ranges below fill it at 4 slots per
            // segment; a larger total leaves trailing zeros, and a smaller one throws on the write
            // past the end.
            this.commands = new short[in.readShort()];
            short segIdx = 0;
            short rangeCount = in.readShort();
            this.tileRanges = new short[ rangeCount << 1 ];
            for ( int i = 0; i < rangeCount; i++ )
            {
                // Each range records where its first segment begins; a range with no segments gets
                // an end one below its start, for example start 8 and end 7.
                this.tileRanges[i << 1] = segIdx;
                short segCount = in.readShort();
                for ( int j = 0; j < segCount; j++ )
                {
                    this.commands[segIdx++] = in.readShort();
                    this.commands[segIdx++] = in.readShort();
                    this.commands[segIdx++] = in.readShort();
                    this.commands[segIdx++] = (short)in.readByte();
                }
                this.tileRanges[( i << 1 ) + 1] = (short)( segIdx - 1 );
            }
            
            short vertexCount = in.readShort();
            byte groupCount = in.readByte();
            
            this.vertexData = new short[vertexCount << 2];
            short vertexIdx = 0;
            this.groupStarts = new short[groupCount];
            short groupIdx = 0;
            
            // groupIdx counts vertices while vertexIdx counts shorts: group sizes 3 and 2 give
            // groupStarts {0, 3} and leave vertexIdx at 20.
            for ( int i = 0; i < groupCount; i++ )
            {
                this.groupStarts[i] = groupIdx;
                short vertsInGroup = in.readShort();
                for ( int j = 0; j < vertsInGroup; j++ )
                {
                    this.vertexData[vertexIdx++] = in.readShort();
                    this.vertexData[vertexIdx++] = in.readShort();
                    this.vertexData[vertexIdx++] = in.readShort();
                    this.vertexData[vertexIdx++] = in.readShort();
                }
                groupIdx += vertsInGroup;
            }
            
            short objectCount = in.readShort();
            // Five ints per record: four sign-extended shorts, then a full int in the last slot;
            // item records below use the same layout.
            this.objectData = new int[objectCount * 5];
            for ( int i = 0; i < objectCount; i++ )
            {
                this.objectData[i * 5] = in.readShort();
                this.objectData[i * 5 + 1] = in.readShort();
                this.objectData[i * 5 + 2] = in.readShort();
                this.objectData[i * 5 + 3] = in.readShort();
                this.objectData[i * 5 + 4] = in.readInt();
            }
            
            short triggerCount = in.readShort();
            // Three ints per record: two shorts, then an int; spawn records below use the same
            // layout.
            this.triggerData = new int[triggerCount * 3];
            for ( int i = 0; i < triggerCount; i++ )
            {
                this.triggerData[i * 3] = in.readShort();
                this.triggerData[i * 3 + 1] = in.readShort();
                this.triggerData[i * 3 + 2] = in.readInt();
            }
            
            short spawnCount = in.readShort();
            this.spawnData = new int[spawnCount * 3];
            for ( int i = 0; i < spawnCount; i++ )
            {
                this.spawnData[i * 3] = in.readShort();
                this.spawnData[i * 3 + 1] = in.readShort();
                this.spawnData[i * 3 + 2] = in.readInt();
            }
            
            short itemCount = in.readShort();
            this.itemData = new int[itemCount * 5];
            for ( int i = 0; i < itemCount; i++ )
            {
                this.itemData[i * 5] = in.readShort();
                this.itemData[i * 5 + 1] = in.readShort();
                this.itemData[i * 5 + 2] = in.readShort();
                this.itemData[i * 5 + 3] = in.readShort();
                this.itemData[i * 5 + 4] = in.readInt();
            }
            
            short linkCount = in.readShort();
            this.linkData = new short[linkCount << 1];
            for ( int i = 0; i < linkCount; i++ )
            {
                this.linkData[i << 1] = in.readShort();
                this.linkData[( i << 1 ) + 1] = in.readShort();
            }
            
            in.close();
        }
        catch ( Exception e )
        {
            // Any read or allocation failure ends parsing here: arrays assigned before the failure
            // keep their new contents, later ones keep their earlier values, and close is not
            // reached.
            e.printStackTrace();
        }
    }

    /**
     * The arrays are shared, not copied, so a change made through either instance shows in both;
     * images and loaded are left untouched.
     */
    public final void copyFrom( Actor src )
    {
        this.pointPairs = src.pointPairs;
        this.tileQuads = src.tileQuads;
        this.commands = src.commands;
        this.vertexData = src.vertexData;
        this.objectData = src.objectData;
        this.triggerData = src.triggerData;
        this.spawnData = src.spawnData;
        this.itemData = src.itemData;
        this.linkData = src.linkData;
        this.tileRanges = src.tileRanges;
        this.groupStarts = src.groupStarts;
    }
}
