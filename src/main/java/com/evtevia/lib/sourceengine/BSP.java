/*
 * Loads a VBSP map file whole into a byte array and decodes it into linked object arrays: the lump
 * directory, vertices, edges, surface edges, texture names, texture data and infos, faces and text
 * entities. importAll runs the decoders in a fixed order, because each later table resolves
 * indices into arrays built by an earlier one, and it stops at the first decoder that returns
 * false. After a successful import, convertToWavefront turns textured faces into OBJ faces with UV
 * coordinates, finding materials through a static cache shared by every instance. exportToXSI
 * writes Scripter commands for lights and static props. All multi-byte values are read
 * little-endian through the bounds-checked helpers at the end.
 */
package com.evtevia.lib.sourceengine;

import com.evtevia.Console;
import com.evtevia.lib.filesystem.CacheFilenames;
import com.evtevia.lib.softimage.Scripter;
import com.evtevia.lib.sourceengine.structBSP.EdgeEntry;
import com.evtevia.lib.sourceengine.structBSP.EntityEntry;
import com.evtevia.lib.sourceengine.structBSP.FaceEntry;
import com.evtevia.lib.sourceengine.structBSP.LumpEntry;
import com.evtevia.lib.sourceengine.structBSP.MaterialCacheEntry;
import com.evtevia.lib.sourceengine.structBSP.TexdataEntry;
import com.evtevia.lib.sourceengine.structBSP.TexdataStringDataEntry;
import com.evtevia.lib.sourceengine.structBSP.TexdataStringTableEntry;
import com.evtevia.lib.sourceengine.structBSP.TexinfoEntry;
import com.evtevia.lib.sourceengine.structBSP.VertexEntry;
import com.evtevia.lib.wavefront.OBJ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BSP
{
    // alle Daten vor "import" setzen
    private String fileName                     =null;
    /**
     * Counts start at -1 and lists at null until their decoder runs. While fileSize is -1, every
     * helper read counts as out of range and returns its failure value, so no decoder can work
     * before readFile has succeeded.
     */
    private long fileSize                       =-1;
    private File fileHandle                     =null;
    /**
     * Holds the entire file; every lump offset and length read from the directory is an index into
     * this array.
     */
    private byte[] fileBytes                    =null;
    private String materialTGABasePath          =null;
    private String materialGCFBasePath          =null;
    private long bspVersion                     =-1;
    private int lumpCount                       =-1;
    private LumpEntry[] lumpList                =null;
    private int verticesCount                   =-1;
    private VertexEntry[] verticesList          =null;
    private int edgesCount                      =-1;
    private EdgeEntry[] edgesList               =null;
    private int surfedgesCount                  =-1;
    private EdgeEntry[] surfedgesList           =null;
    private int originalfacesCount              =-1;
    private FaceEntry[] originalfacesList       =null;
    private int texinfoCount                    =-1;
    private TexinfoEntry[] texinfoList          =null;
    private int texdataCount                    =-1;
    private TexdataEntry[] texdataList          =null;
    private int texdatastringtableCount         =-1;
    private TexdataStringTableEntry[] texdatastringtableList    =null;
    private int texdatastringdataCount          =-1;
    private TexdataStringDataEntry[] texdatastringdataList      =null;
    private EntityEntry[] entityList            =null;
    private int entityBlockCount                =-1;
    
    /**
     * Must be set before importAll, because readFile returns false while the name is null.
     */
    public void setFilename(String filename) { fileName=filename; }
    public void setMaterialTGABasePath(String matpath) { materialTGABasePath=matpath; }
    public void setMaterialGCFBasePath(String matpath) { materialGCFBasePath=matpath; }
    
    /**
     * Returns false at the first step that fails; only a readFile failure prints FAILED, and later
     * failures return with the console line left open. The order is required: lumps, then
     * vertices, edges and surface edges (each indexes the one before), then texture strings,
     * string table, texdata, texinfo and faces (the same chain), and entities last. A non-numeric
     * origin value throws out of this method rather than returning false. The material cache is
     * static and is not cleared here.
     */
    public boolean importAll()
    {
        Console.print(" - Reading BSP file ... ");
        if (readFile()==false) { Console.println("FAILED"); return false; }
        Console.println("OK");
        
        Console.print(" - Reading LUMPs ... ");
        if (analyzeLump()==false) return false;
        Console.println("found "+lumpCount+" lumps OK");
        
        Console.print(" - Fetching Vertices ... ");
        if (analyzeVertices()==false) return false;
        Console.println("found "+verticesCount+" vertices OK");
        
        Console.print(" - Reconstruction Edges ... ");
        if (analyzeEdges()==false) return false;
        Console.println("found "+edgesCount+" edges OK");
        
        Console.print(" - Build Faces ... ");
        if (analyzeSurfedges()==false) return false;
        Console.println("found "+surfedgesCount+" faces OK");
        
        // String data must come before the string table, because each table entry is matched to a
        // parsed name by that name's byte offset within the string lump.
        Console.print(" - Fetching texture datas ... ");
        if (analyzeTexdataStringData()==false) return false;
        Console.println("found "+texdatastringdataCount+" datas OK");
        
        Console.print(" - Generate texture tables ... ");
        if (analyzeTexdataStringTable()==false) return false;
        Console.println("found "+texdatastringtableCount+" entries OK");
        
        Console.print(" - Build texture data ... ");
        if (analyzeTexdata()==false) return false;
        Console.println("found "+texdataCount+" datas OK");
        
        Console.print(" - Generate texture infos ... ");
        if (analyzeTexinfo()==false) return false;
        Console.println("found "+texinfoCount+" infos OK");
        
        Console.print(" - Finalize original faces with textures ... ");
        if (analyzeOriginalFaces()==false) return false;
        Console.println("found "+originalfacesCount+" real faces OK");
        
        Console.print(" - Reading entities ... ");
        if (analyzeEntities()==false) return false;
        Console.println("found "+entityBlockCount+" entities OK");
        
        return true;
    }
    
    private boolean readFile()
    {
        if (fileName==null) return false;
        try
        {
            fileHandle=new File(fileName);
            // A length above the int range changes when cast. For example, 3,000,000,000 becomes
            // -1,294,967,296, which differs from the long value, so the file is refused.
            int size=(int)fileHandle.length();
            if (size!=fileHandle.length()) { Console.println("Filesize greater than 2 GB ... sorry ..."); return false; }
            // File.length returns 0 for a missing path, so a missing file fails here with a
            // message rather than with an exception. A file of exactly 24 bytes is refused as
            // well.
            if (size<=24) { Console.println("Filesize less than 24 byte ... means i fail now ..."); return false; }
            fileSize=size;
            fileBytes=new byte[size];
            FileInputStream is=new FileInputStream(fileHandle);
            // A single read call is made; if it returns fewer bytes than requested, the import
            // fails instead of reading again.
            int readed=is.read(fileBytes,0,size);
            is.close(); is=null;
            if (readed!=size) { Console.println("Could not read entire file ... sorry ..."); return false; }
            // The four magic bytes sit at offsets 0 to 3 and the version at 4 to 7. The size test
            // above guarantees that both reads are in range.
            if (getCharSequence(0,4).equals("VBSP")==false) { Console.println("This file is not a BSP file : "+fileName); return false; }
            bspVersion=getUnsignedInt32(4);
            Console.print("BSP Version : "+bspVersion+" ");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    public long getVersion()
    {
        return bspVersion;
    }
    
    /**
     * The directory holds 64 entries of 16 bytes starting at offset 8, so entry n begins at
     * 8+n*16; for example, lump 3 starts at 56, and the whole directory ends at byte 1031.
     * bspVersion must already be set, because it selects the field order. If the file is shorter
     * than the directory, the reads past the end give -1 fields, and the LZMA probe on such an
     * offset throws, which is caught and returns false.
     */
    private boolean analyzeLump()
    {
        int myoffset;
        LumpEntry entry;
        lumpCount=-1;
        // The array is indexed by lump number; the decoders below use the fixed slots 0, 2, 3, 6,
        // 7, 12, 13, 43 and 44.
        lumpList=new LumpEntry[64];
        try
        {
            lumpCount=0;
            while (lumpCount<64)
            {
                myoffset=8+lumpCount*16;
                entry=new LumpEntry();
                entry.setLumpnum(lumpCount);
                // from version 21 on the version field comes first
                if (bspVersion>=21)
                {
                    entry.setVersion(getUnsignedInt32(myoffset+ 0));
                    entry.setOffset(getUnsignedInt32(myoffset+4));
                    entry.setLength(getUnsignedInt32(myoffset+8));
                    entry.setFourcc(getUnsignedInt32(myoffset+12));
                }
                else
                {
                    entry.setOffset(getUnsignedInt32(myoffset+ 0));
                    entry.setLength(getUnsignedInt32(myoffset+4));
                    entry.setVersion(getUnsignedInt32(myoffset+8));
                    entry.setFourcc(getUnsignedInt32(myoffset+12));
                }
                // The entry is stored before the compression probe. An empty lump with offset 0
                // probes the file magic, not LZMA, and passes.
                lumpList[lumpCount]=entry;
                
                // One compressed lump aborts the whole import. An offset less than four bytes before
                // the file end makes getCharSequence return null, and the resulting exception also
                // returns false.
                if (getCharSequence((int)entry.getOffset(),4).equals("LZMA"))
                {
                    Console.println("Compressed LUMP found - not supported atm");
                    return false;
                }
                lumpCount++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Lump 3 holds 12-byte records of three 32-bit values. The raw unsigned bit patterns are
     * passed to the VertexEntry constructor, which decides how they become coordinates. The length
     * must be an exact multiple of 12: a length of 36 gives 3 vertices, while 37 gives a count of
     * 3 whose product 36 differs from the length, so the method fails.
     */
    private boolean analyzeVertices()
    {
        LumpEntry verticesLump=lumpList[3];
        if (verticesLump==null) return false;
        if (!isLumpInFile(verticesLump)) return false;
        long count=verticesLump.getLength()/12;
        if (count*12!=verticesLump.getLength()) return false;
        verticesCount=-1;
        verticesList=new VertexEntry[(int)count];
        long x,y,z;
        long myoffset=verticesLump.getOffset();
        verticesCount=0;
        while (verticesCount<count)
        {
            // Record i starts at the lump offset plus i*12; for example, vertex 2 reads its fields
            // at +24, +28 and +32.
            x=getUnsignedInt32((int)(myoffset+verticesCount*12+0));
            y=getUnsignedInt32((int)(myoffset+verticesCount*12+4));
            z=getUnsignedInt32((int)(myoffset+verticesCount*12+8));
            verticesList[verticesCount]=new VertexEntry(x,y,z);
            verticesCount++;
        }
        return true;
    }
    
    /**
     * Lump 12 holds 4-byte records of two unsigned 16-bit vertex indices, so only the first 65536
     * vertices can be reached. This decoder needs verticesList, and each edge receives the vertex
     * objects found at those indices.
     */
    private boolean analyzeEdges()
    {
        LumpEntry edgesLump=lumpList[12];
        if (edgesLump==null) return false;
        if (!isLumpInFile(edgesLump)) return false;
        long count=edgesLump.getLength()/4;
        if (count*4!=edgesLump.getLength()) return false;
        edgesCount=-1;
        edgesList=new EdgeEntry[(int)count];
        long start,end;
        long myoffset=edgesLump.getOffset();
        edgesCount=0;
        while (edgesCount<count)
        {
            start=getUnsignedInt16((int)(myoffset+edgesCount*4+0));
            end=getUnsignedInt16((int)(myoffset+edgesCount*4+2));
            // Both indices must be below verticesCount. With 100 vertices, an edge (99, 100) fails
            // the whole import. A negative value can only be the -1 returned for an out-of-file
            // read, which isLumpInFile already excludes for this lump.
            if (start<0 || start>=verticesCount || end<0 || end>=verticesCount) return false;
            edgesList[edgesCount]=new EdgeEntry(verticesList[(int)start],verticesList[(int)end]);
            edgesCount++;
        }
        return true;
    }
    
    /**
     * Lump 13 holds signed 32-bit references into edgesList, and each one becomes a new EdgeEntry
     * oriented the way the face walks it. Reference 7 gives edge 7 as (start, end, true), and
     * reference -7 gives (end, start, false). Reference 0 can only be forward, since -0 equals 0.
     */
    private boolean analyzeSurfedges()
    {
        LumpEntry surfedgesLump=lumpList[13];
        if (surfedgesLump==null) return false;
        if (!isLumpInFile(surfedgesLump)) return false;
        long count=surfedgesLump.getLength()/4;
        if (count*4!=surfedgesLump.getLength()) return false;
        surfedgesCount=-1;
        surfedgesList=new EdgeEntry[(int)count];
        long edgeref;
        EdgeEntry edge;
        long myoffset=surfedgesLump.getOffset();
        surfedgesCount=0;
        while (surfedgesCount<count)
        {
            edgeref=getSignedInt32((int)(myoffset+surfedgesCount*4+0));
            // The absolute value is taken on a long, so the most negative 32-bit value becomes
            // 2147483648 instead of staying negative, and the bound check rejects it.
            if (Math.abs(edgeref)>=edgesCount) return false;
            edge=edgesList[(int)Math.abs(edgeref)];
            // a negative reference means the edge is walked in reverse
            if (edgeref>=0) surfedgesList[surfedgesCount]=new EdgeEntry(edge.start,edge.end,true);
            else surfedgesList[surfedgesCount]=new EdgeEntry(edge.end,edge.start,false);
            surfedgesCount++;
        }
        return true;
    }

    /**
     * Lump 43 is a run of NUL-terminated names. Each entry stores its name and pos, the byte
     * offset of its first character within the lump, which the string table refers to. For
     * example, bytes "ab\0cd\0" give ("ab", 0) and ("cd", 3). Parsing stops at the first empty
     * name, so a leading NUL or two NULs in a row end the list. A name that runs to the lump end
     * without a NUL is still kept.
     */
    private boolean analyzeTexdataStringData()
    {
        LumpEntry texdataStringDataLump=lumpList[43];
        if (texdataStringDataLump==null) return false;
        if (!isLumpInFile(texdataStringDataLump)) return false;
        // Starts with room for 2048 names and doubles whenever it is full, then is copied into a
        // list of the exact size.
        TexdataStringDataEntry[] temp=new TexdataStringDataEntry[2048];
        texdatastringdataCount=0;
        long myoffset=texdataStringDataLump.getOffset();
        int pos=0;
        int oldpos=0;
        char c;
        String s;
        TexdataStringDataEntry entry;
        while (pos<texdataStringDataLump.getLength())
        {
            s="";
            while(pos<texdataStringDataLump.getLength())
            {
                // Each byte becomes a char of the same value, from 0 to 255. Past the file end,
                // getByteChar returns 0, which ends the name like a terminator.
                c=getByteChar((int)myoffset+pos);
                pos++;
                if (c==0) break;
                s=s+c;
            }
            if (s.isEmpty()) break;
            entry=new TexdataStringDataEntry();
            entry.texturename=s;
            entry.pos=oldpos;
            if (texdatastringdataCount==temp.length) temp=Arrays.copyOf(temp,temp.length*2);
            temp[texdatastringdataCount]=entry;
            texdatastringdataCount++;
            // pos already points past the terminator, so it is the start offset of the next name.
            oldpos=pos;
        }
        texdatastringdataList=new TexdataStringDataEntry[texdatastringdataCount];
        String t;
        for (int x=0; x<texdatastringdataCount; x++)
        {
            t=temp[x].texturename;
            // Only names matching the whole pattern are rewritten: the first folder under maps/ is
            // dropped, then the three trailing numbers. For example,
            // "maps/mymap/brick/wall01_-128_256_64" becomes "brick/wall01", while "brick/wall01"
            // is left alone.
            if (t.matches("^maps/.*_[-0-9]+_[-0-9]+_[-0-9]+"))
            {
                t=t.replaceFirst("^maps/[^/]*/", "");
                t=t.replaceFirst("_[-0-9]+_[-0-9]+_[-0-9]+$", "");
                temp[x].texturename=t;
            }
            texdatastringdataList[x]=temp[x];
        }
        temp=null;
        return true;
    }
    
    /**
     * Lump 44 is an array of 32-bit offsets into lump 43. Each offset is resolved by a linear
     * search for the parsed name whose pos equals it, so the cost is table size times name count.
     * An offset that starts no name (for example, one pointing inside a name) leaves a null slot
     * and is only logged; the method still returns true.
     */
    private boolean analyzeTexdataStringTable()
    {
        LumpEntry texdataStringTableLump=lumpList[44];
        if (texdataStringTableLump==null) return false;
        if (!isLumpInFile(texdataStringTableLump)) return false;
        // The cast happens before the division, and the remainder is dropped without any multiple
        // check; for example, a length of 10 gives 2 entries and ignores 2 bytes.
        texdatastringtableCount=(int)texdataStringTableLump.getLength()/4;
        texdatastringtableList=new TexdataStringTableEntry[texdatastringtableCount];
        TexdataStringTableEntry entry;
        long pos;
        long myoffset=texdataStringTableLump.getOffset();
        for (int x=0; x<texdatastringtableCount; x++)
        {
            pos=getUnsignedInt32((int)myoffset+x*4);
            entry=new TexdataStringTableEntry();
            texdatastringtableList[x]=null;
            for (int f=0; f<texdatastringdataCount; f++)
            {
                if (texdatastringdataList[f].pos==pos)
                {
                    entry.texture=texdatastringdataList[f];
                    texdatastringtableList[x]=entry;
                    break;
                }
            }
            if (texdatastringtableList[x]==null) Console.println("FAIL ... texdata not found - pos : "+pos);
        }
        return true;
    }
    
    /**
     * Lump 2 holds 32-byte records: three raw 32-bit values for reflecty, a string-table index at
     * +12, then width, height, view width and view height at +16 to +28. The index must be below
     * texdatastringtableCount, but the slot it selects may still be null if the table lookup
     * failed.
     */
    private boolean analyzeTexdata()
    {
        LumpEntry texdataLump=lumpList[2];
        if (texdataLump==null) return false;
        if (!isLumpInFile(texdataLump)) return false;
        long count=texdataLump.getLength()/32;
        if (count*32!=texdataLump.getLength()) return false;
        texdataCount=-1;
        texdataList=new TexdataEntry[(int)count];
        long x,y,z;
        long texdatastringtableref;
        TexdataEntry entry;
        long myoffset=texdataLump.getOffset();
        texdataCount=0;
        while (texdataCount<count)
        {
            entry=new TexdataEntry();
            x=getUnsignedInt32((int)(myoffset+texdataCount*32+0));
            y=getUnsignedInt32((int)(myoffset+texdataCount*32+4));
            z=getUnsignedInt32((int)(myoffset+texdataCount*32+8));
            entry.reflecty=new VertexEntry(x,y,z);
            texdatastringtableref=getUnsignedInt32((int)(myoffset+texdataCount*32+12));
            // A negative index can only be the -1 returned for an out-of-file read.
            if (texdatastringtableref<0 || texdatastringtableref>=texdatastringtableCount) return false;
            entry.nameref=texdatastringtableList[(int)texdatastringtableref];
            entry.width=getUnsignedInt32((int)(myoffset+texdataCount*32+16));
            entry.height=getUnsignedInt32((int)(myoffset+texdataCount*32+20));
            entry.viewwidth=getUnsignedInt32((int)(myoffset+texdataCount*32+24));
            entry.viewheight=getUnsignedInt32((int)(myoffset+texdataCount*32+28));
            texdataList[texdataCount]=entry;
            texdataCount++;
        }
        return true;
    }
    
    /**
     * Lump 6 holds 72-byte records: four rows of four 32-bit values (x, y, z, offset) at +0, +16,
     * +32 and +48 for texture S, texture T, lightmap S and lightmap T, then flags at +64 and a
     * texdata index at +68, which must be below texdataCount. As with vertices, the raw bit
     * patterns are handed to VertexEntry.
     */
    private boolean analyzeTexinfo()
    {
        LumpEntry texinfoLump=lumpList[6];
        if (texinfoLump==null) return false;
        if (!isLumpInFile(texinfoLump)) return false;
        long count=texinfoLump.getLength()/72;
        if (count*72!=texinfoLump.getLength()) return false;
        texinfoCount=-1;
        texinfoList=new TexinfoEntry[(int)count];
        long x,y,z,o;
        long texdataref;
        TexinfoEntry entry;
        long myoffset=texinfoLump.getOffset();
        texinfoCount=0;
        while (texinfoCount<count)
        {
            entry=new TexinfoEntry();
            x=getUnsignedInt32((int)(myoffset+texinfoCount*72+ 0));
            y=getUnsignedInt32((int)(myoffset+texinfoCount*72+ 4));
            z=getUnsignedInt32((int)(myoffset+texinfoCount*72+ 8));
            o=getUnsignedInt32((int)(myoffset+texinfoCount*72+12));
            entry.texureVectorS=new VertexEntry(x,y,z);
            // The fourth value of the row is stored through setOffset; convertToWavefront reads it
            // back as the offset term of the UV equation.
            entry.texureVectorS.setOffset(o);
            x=getUnsignedInt32((int)(myoffset+texinfoCount*72+16));
            y=getUnsignedInt32((int)(myoffset+texinfoCount*72+20));
            z=getUnsignedInt32((int)(myoffset+texinfoCount*72+24));
            o=getUnsignedInt32((int)(myoffset+texinfoCount*72+28));
            entry.texureVectorT=new VertexEntry(x,y,z);
            entry.texureVectorT.setOffset(o);
            x=getUnsignedInt32((int)(myoffset+texinfoCount*72+32));
            y=getUnsignedInt32((int)(myoffset+texinfoCount*72+36));
            z=getUnsignedInt32((int)(myoffset+texinfoCount*72+40));
            o=getUnsignedInt32((int)(myoffset+texinfoCount*72+44));
            entry.lightmapVectorS=new VertexEntry(x,y,z);
            entry.lightmapVectorS.setOffset(o);
            x=getUnsignedInt32((int)(myoffset+texinfoCount*72+48));
            y=getUnsignedInt32((int)(myoffset+texinfoCount*72+52));
            z=getUnsignedInt32((int)(myoffset+texinfoCount*72+56));
            o=getUnsignedInt32((int)(myoffset+texinfoCount*72+60));
            entry.lightmapVectorT=new VertexEntry(x,y,z);
            entry.lightmapVectorT.setOffset(o);
            // These flags are what convertToWavefront tests bit by bit to drop sky, nodraw, hint
            // and skip faces.
            entry.flags=getUnsignedInt32((int)(myoffset+texinfoCount*72+64));
            texdataref=getUnsignedInt32((int)(myoffset+texinfoCount*72+68));
            if (texdataref<0 || texdataref>=texdataCount) return false;
            entry.texdata=texdataList[(int)texdataref];
            texinfoList[texinfoCount]=entry;
            texinfoCount++;
        }
        return true;
    }
    
    /**
     * Lump 7 holds 56-byte records. Only four fields are read: the plane number as u16 at +0, the
     * first surface-edge index as u32 at +4, the edge count as u16 at +8, and a texinfo index as
     * u16 at +10; the remaining bytes of each record are not read. A face's edges are the slice of
     * surfedgesList from the first index through first+count-1.
     */
    private boolean analyzeOriginalFaces()
    {
        LumpEntry originalfacesLump=lumpList[7];
        if (originalfacesLump==null) return false;
        if (!isLumpInFile(originalfacesLump)) return false;
        long count=originalfacesLump.getLength()/56;
        if (count*56!=originalfacesLump.getLength()) return false;
        originalfacesCount=-1;
        originalfacesList=new FaceEntry[(int)count];
        long planenum,edgeref,numedges,texdataref;
        FaceEntry entry;
        long myoffset=originalfacesLump.getOffset();
        originalfacesCount=0;
        while (originalfacesCount<count)
        {
            entry=new FaceEntry();
            planenum=getUnsignedInt16((int)(myoffset+originalfacesCount*56+0));
            entry.planenum=(int)planenum;
            edgeref=getUnsignedInt32((int)(myoffset+originalfacesCount*56+4));
            numedges=getUnsignedInt16((int)(myoffset+originalfacesCount*56+8));
            entry.numedges=(int)numedges;
            texdataref=getUnsignedInt16((int)(myoffset+originalfacesCount*56+10));
            // Despite its name, texdataref indexes texinfoList and is checked against
            // texinfoCount.
            if (texdataref<0 || texdataref>=texinfoCount) return false;
            // The slice must fit: first index 10 with 4 edges uses surface edges 10 to 13 and
            // needs surfedgesCount of at least 14. A count of 0 passes and gives an empty edge
            // array, which convertToWavefront later skips as having fewer than 3 points.
            if (edgeref<0 || numedges<0 || edgeref+numedges>surfedgesCount) return false;
            entry.texinfo=texinfoList[(int)texdataref];
            entry.edges=new EdgeEntry[entry.numedges];
            for (int x=0; x<entry.numedges; x++)
            {
                entry.edges[x]=surfedgesList[(int)edgeref+x];
            }
            originalfacesList[originalfacesCount]=entry;
            originalfacesCount++;
        }
        return true;
    }

    /**
     * Works in three passes: cut the lump text into brace blocks, read classname and origin from
     * each block, then read class-specific keys. The text runs until a NUL or the lump end, and
     * every '{' seen sizes entityList. For example, {"classname" "light" "origin" "0 0 64"} on its
     * own lines becomes the block " classname light origin 0 0 64", whose tokens are "",
     * classname, light, origin, 0, 0, 64.
     */
    private boolean analyzeEntities()
    {
        LumpEntry entityLump=lumpList[0];
        if (entityLump==null) return false;
        if (!isLumpInFile(entityLump)) return false;
        StringBuilder entityBlockString=new StringBuilder("");
        entityBlockCount=0;
        long myoffset=entityLump.getOffset();
        char c;
        int pos;
        pos=0;
        while (pos<entityLump.getLength())
        {
            c=getByteChar((int)myoffset+pos++);
            if (c==0) break;
            if (c=='{') entityBlockCount++;
            entityBlockString.append(c);
        }
        String s=entityBlockString.toString();
        // Once quotes are removed, values containing spaces fall apart into separate tokens; this
        // is why origin, angles and colours are read as several following tokens.
        s=s.replaceAll("\"",""); // Anfuehrungsstriche killen
        s=s.replaceAll("\n"," "); // ENTER raus
        s=s.replaceAll("\r"," "); // RTERM raus
        // Each call replaces non-overlapping pairs in one pass, so a run of three or four spaces
        // becomes two, and split then yields an empty token there.
        s=s.replaceAll("  "," "); // doppelte raus
        entityBlockString=new StringBuilder(s);
        entityList=new EntityEntry[entityBlockCount];
        int lastpos;
        pos=0;
        EntityEntry entry;
        // For each slot, scans forward from pos to the next '{' and then to the first '}' after
        // it. The text in between, minus the character just before '}', becomes the block. If no
        // '}' follows, the slot stays null, and all later passes skip null slots.
        for (int x=0; x<entityBlockCount; x++)
        {
            while(pos<entityBlockString.length())
            {
                if (entityBlockString.charAt(pos)=='{')
                {
                    pos++;
                    lastpos=pos;
                    while (lastpos<entityBlockString.length())
                    {
                        if (entityBlockString.charAt(lastpos)=='}')
                        {
                            entry=new EntityEntry();
                            // Math.max keeps the range valid for "{}", where '}' directly follows
                            // '{' and the block becomes empty.
                            entry.textblock=entityBlockString.substring(pos,Math.max(pos,lastpos-1));
                            entityList[x]=entry;
                            // pos is left on the '}', so the next slot's scan resumes from there
                            // and finds the following '{'.
                            pos=lastpos;
                            break;
                        }
                        lastpos++;
                    }
                    break;
                }
                else
                if (entityList[x]!=null) break;
                pos++;
            }
        }
        EntityEntry v=null;
        // Tokens are split on single spaces. Because the loop runs through every token, a key that
        // occurs twice takes its last value. Classname defaults to "unknown", which no later
        // branch matches.
        for (int x=0; x<entityBlockCount; x++)
        {
            v=entityList[x];
            if (v!=null)
            {
                v.classname="unknown";
                v.properties=v.textblock.split(" ");
                for (int y=0; y<v.properties.length; y++)
                {
                    if (v.properties[y].equals("classname") && y+1<v.properties.length)
                    {
                        v.classname=v.properties[y+1];
                    }
                    else
                    if (v.properties[y].equals("origin") && y+3<v.properties.length)
                    {
                        VertexEntry newVector=new VertexEntry();
                        // The three tokens after origin are parsed as doubles and narrowed to
                        // float. A non-numeric token throws NumberFormatException, which is not
                        // caught in this pass and leaves both analyzeEntities and importAll.
                        newVector.x=(float)Double.parseDouble(v.properties[y+1]);
                        newVector.y=(float)Double.parseDouble(v.properties[y+2]);
                        newVector.z=(float)Double.parseDouble(v.properties[y+3]);
                        v.origin=newVector;
                    }
                }
            }
        }
        // Any exception in a class-specific block, such as missing tokens, a bad number or a model
        // path without '/' or '.', renames the class to "defect", which exportToXSI matches to no
        // branch. Fields set before the failure keep their values.
        for (int x=0; x<entityBlockCount; x++)
        {
            v=entityList[x];
            if (v!=null)
            {
                try
                {
                if (v.classname.equals("prop_static"))
                {
                    v.isPropStatic=true;
                    for (int y=0; y<v.properties.length; y++)
                    {
                        if (v.properties[y].equals("angles"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            // The first angle value goes to y, the second to z and the third to x;
                            // exportToXSI relies on this mapping when it emits its rotations.
                            newVector.y=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.x=(float)Double.parseDouble(v.properties[y+3]);
                            v.propAngle=newVector;
                        }
                        if (v.properties[y].equals("model"))
                        {
                            String modelname=v.properties[y+1];
                            // Takes the text from the last '/' (included) up to the last '.'
                            // (excluded): "models/props/crate01.mdl" gives "/crate01". With no
                            // '/', the start index is -1 and the exception marks the entity as
                            // defect.
                            modelname=modelname.substring(modelname.lastIndexOf("/"),modelname.lastIndexOf("."));
                            v.propName=modelname;
                        }
                    }
                }
                
                if (v.classname.equals("light"))
                {
                    v.isLightPoint=true;
                    for (int y=0; y<v.properties.length; y++)
                    {
                        if (v.properties[y].equals("_light"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            newVector.x=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.y=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+3]);
                            v.lightColor=newVector;
                            // For plain light entities, the fourth _light token is parsed outside
                            // any inner try, so a missing or bad intensity marks the entity as
                            // defect. The other light classes fall back to 1.0 instead.
                            v.lightIntensity=Double.parseDouble(v.properties[y+4]);
                        }
                    }
                }
                if (v.classname.equals("light_spot"))
                {
                    v.isLightSpot=true;
                    for (int y=0; y<v.properties.length; y++)
                    {
                        if (v.properties[y].equals("_light"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            newVector.x=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.y=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+3]);
                            v.lightColor=newVector;
                            try
                            {
                                // The catch also covers a missing fifth token, because the
                                // out-of-range array index throws an exception like a bad number
                                // does.
                                v.lightIntensity=Double.parseDouble(v.properties[y+4]);
                            }
                            catch (Exception ex)
                            {
                                v.lightIntensity=1.0;
                            }
                        }
                        if (v.properties[y].equals("angles"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            newVector.y=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.x=(float)Double.parseDouble(v.properties[y+3]);
                            v.lightSpot=newVector;
                        }
                        if (v.properties[y].equals("_cone"))
                        {
                            v.lightCone=Double.parseDouble(v.properties[y+1]);
                        }
                        if (v.properties[y].equals("_exponent"))
                        {
                            v.lightExponent=Double.parseDouble(v.properties[y+1]);
                        }
                    }
                }
                if (v.classname.equals("point_spotlight"))
                {
                    v.isLightSpotPoint=true;
                    for (int y=0; y<v.properties.length; y++)
                    {
                        if (v.properties[y].equals("rendercolor"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            newVector.x=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.y=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+3]);
                            v.lightColor=newVector;
                            try
                            {
                                v.lightIntensity=Double.parseDouble(v.properties[y+4]);
                            }
                            catch (Exception ex)
                            {
                                v.lightIntensity=1.0;
                            }
                        }
                        if (v.properties[y].equals("angles"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            newVector.y=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.x=(float)Double.parseDouble(v.properties[y+3]);
                            v.lightSpot=newVector;
                        }
                        if (v.properties[y].equals("spotlightwidth"))
                        {
                            // spotlightwidth is stored as the length start and spotlightlength as
                            // the length stop; exportToXSI writes them as the soft light's start
                            // and stop values.
                            v.lightSpotLightLengthStart=Double.parseDouble(v.properties[y+1]);
                        }
                        if (v.properties[y].equals("spotlightlength"))
                        {
                            v.lightSpotLightLengthStop=Double.parseDouble(v.properties[y+1]);
                        }
                    }
                }
                if (v.classname.equals("light_environment"))
                {
                    v.isLightAmbient=true;
                    for (int y=0; y<v.properties.length; y++)
                    {
                        if (v.properties[y].equals("_light"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            newVector.x=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.y=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+3]);
                            v.lightColor=newVector;
                            try
                            {
                                v.lightIntensity=Double.parseDouble(v.properties[y+4]);
                            }
                            catch (Exception ex)
                            {
                                v.lightIntensity=1.0;
                            }
                        }
                        // _ambient is read like _light: three colour tokens, then an intensity
                        // that falls back to 1.0 when it is missing or unreadable.
                        if (v.properties[y].equals("_ambient"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            newVector.x=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.y=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+3]);
                            v.lightAmbient=newVector;
                            try
                            {
                                v.lightAmbientIntensity=Double.parseDouble(v.properties[y+4]);
                            }
                            catch (Exception ex)
                            {
                                v.lightAmbientIntensity=1.0;
                            }
                        }
                        if (v.properties[y].equals("angles"))
                        {
                            VertexEntry newVector=new VertexEntry();
                            newVector.y=(float)Double.parseDouble(v.properties[y+1]);
                            newVector.z=(float)Double.parseDouble(v.properties[y+2]);
                            newVector.x=(float)Double.parseDouble(v.properties[y+3]);
                            v.lightSpot=newVector;
                        }
                    }
                }
                }
                catch (Exception e)
                {
                    v.classname="defect";
                }
            }
        }
        return true;
    }
    
    /**
     * Walks the faces in lump order, drops unusable ones, builds a flat list of five doubles per
     * vertex (x, y, z, u, v), looks up a material and passes both to the OBJ. It always returns
     * true. Before a successful import, originalfacesCount is -1, so the loop runs zero times.
     */
    public boolean convertToWavefront(OBJ obj)
    {
        FaceEntry face;
        long texflags;
        double u,v;
        // One flag per skip reason ensures each reason is logged only for its first face per call,
        // while every matching face is still skipped.
        boolean infoIllegalFace=true, infoSkybox2d=true, infoSkybox3d=true;
        boolean infoNodraw=true, infoHint=true, infoSkip=true, infoTools=true;
        
        for (int f=0; f<originalfacesCount; f++)
        {
            face=originalfacesList[f];
            if (face.numedges<3)
            {
                if (infoIllegalFace) Console.println(" - Found an illegal face with less than 3 points ... ignored");
                infoIllegalFace=false;
                continue;
            }
            
            texflags=face.texinfo.flags;
            // Flags are tested bit by bit, so a face is skipped when one of these bits is set,
            // whatever other bits it has.
            if ((texflags & 2)!=0)
            {
                if (infoSkybox2d) Console.println(" - Found an explicit Skybox 2d texture - face ignored");
                infoSkybox2d=false;
                continue;
            }
            
            if ((texflags & 4)!=0)
            {
                if (infoSkybox3d) Console.println(" - Found an explicit Skybox 3d texture - face ignored");
                infoSkybox3d=false;
                continue;
            }
            
            // For example, flags 129 = 128+1 have bit 128 set, so the face is skipped as Nodraw
            // even though bit 1 is also set.
            if ((texflags & 128)!=0)
            {
                if (infoNodraw) Console.println(" - Found an explicit Nodraw texture - face ignored");
                infoNodraw=false;
                continue;
            }
            
            if ((texflags & 256)!=0)
            {
                if (infoHint) Console.println(" - Found an explicit Hint texture - face ignored");
                infoHint=false;
                continue;
            }
            
            if ((texflags & 512)!=0)
            {
                if (infoSkip) Console.println(" - Found an explicit Skip texture - face ignored");
                infoSkip=false;
                continue;
            }
            
            // The name test ignores case and runs after the flag tests, so a tools face that also
            // has a flag bit set is counted under that flag's message.
            if (face.texinfo.texdata.nameref.texture.texturename.toLowerCase().startsWith("tools/"))
            {
                if (infoTools) Console.println(" - Found an explicit Tools texture - all tools faces are ignored");
                infoTools=false;
                continue;
            }
               
            ArrayList<Double> pointlist=new ArrayList<Double>(8);

            for (int x=0; x<face.numedges; x++)
            {
                // Using only each edge's start point is enough, because the surface edges are
                // already oriented so that consecutive starts walk the polygon once. A triangle
                // with 3 edges gives 3 vertices and 15 list entries.
                pointlist.add(new Double(face.edges[x].start.x));
                pointlist.add(new Double(face.edges[x].start.y));
                pointlist.add(new Double(face.edges[x].start.z));
                
                //  equations for a texture map:
                //  u = p.x * tv0.x + p.y * tv0.y + p.z * tv0.z + tv0.offset
                //  v = p.x * tv1.x + p.y * tv1.y + p.z * tv1.z + tv1.offset
                
                u=0.0;
                u+=face.texinfo.texureVectorS.x*face.edges[x].start.x;
                u+=face.texinfo.texureVectorS.y*face.edges[x].start.y;
                u+=face.texinfo.texureVectorS.z*face.edges[x].start.z;
                u+=face.texinfo.texureVectorS.offset;

                v=0.0;
                v+=face.texinfo.texureVectorT.x*face.edges[x].start.x;
                v+=face.texinfo.texureVectorT.y*face.edges[x].start.y;
                v+=face.texinfo.texureVectorT.z*face.edges[x].start.z;
                v+=face.texinfo.texureVectorT.offset;
                
                // The dot products give texel units; dividing by the view size scales them to
                // texture space. For example, S=(1,0,0) with offset 0, a point with x=64 and a
                // view width of 128 give u=0.5, which the negation below turns into -0.5. The
                // division is in double, so a zero size yields an infinite or NaN value rather
                // than an exception.
                u/=face.texinfo.texdata.viewwidth;
                v/=face.texinfo.texdata.viewheight;
                
                u*=-1.0;
                v*=-1.0;
                
                pointlist.add(new Double(u));
                pointlist.add(new Double(v));
                
            }
            
            // The lookup is by the resolved texture name; findMaterial lowercases it and serves
            // repeated names from its static cache.
            MaterialCacheEntry mat=findMaterial(face.texinfo.texdata.nameref.texture.texturename);

            if (mat==null) continue;
            // The placeholder is written into the object findMaterial returned, which can be the
            // cached entry itself. Later faces with the same material then get the same name, for
            // example "no_texture-brick/wall01.tga".
            if (mat.tgaFile==null) mat.tgaFile="no_texture-"+face.texinfo.texdata.nameref.texture.texturename+".tga";

            obj.addFaceByListXYZUVVertices(pointlist,mat);
        }
        
        return true;
    }
    
    /**
     * Locale.setDefault changes the default for the whole JVM, so String.format writes '.' as the
     * decimal separator in the emitted numbers. One counter numbers point, spot-point, spot and
     * environment lights together; the entities light, light_spot, light give lightpoint_0001,
     * lightspot_0002 and lightpoint_0003. prop_static entities take no number. Each created light
     * is then moved under the node "map" through scripter.moveNode.
     */
    public boolean exportToXSI(Scripter scripter)
    {
        Locale.setDefault(Locale.US);
        EntityEntry v;
        
        // The group is created once per call, before any entity; each spot light's light object is
        // later copied into it.
        scripter.println("CreateGroup(\"lightspots_lights\", null, null);");
        String lightname;
        int lightnum=1;
        
        for (int x=0; x<entityBlockCount; x++)
        {
            v=entityList[x];
            if (v!=null)
            {
                if (v.classname.equals("prop_static"))
                {
                    scripter.println("GetPrim(\"Null\", null, null, null);");
                    scripter.println("SetValue(\"null.null.primary_icon\", 2, null);");
                    // propName keeps the leading '/' produced by the model parsing, so a model
                    // "models/props/crate01.mdl" yields the name "static_/crate01".
                    scripter.println("SetValue(\"null.Name\", \"static_"+v.propName+"\", null);");
                }
                if (v.classname.equals("light"))
                {
                    lightname="lightpoint_"+String.format("%04d",lightnum++);
                    scripter.println("GetPrimLight (\"Point.Preset\", \"Point\", \"\", null, null, null);");
                    scripter.println("SetValue (\"Point.Name\", \""+lightname+"\", null);");
                    // Colour components are divided by 255, so 255 becomes 1.00000 and 128 becomes
                    // 0.50196.
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.red\", "+String.format("%.5f",v.lightColor.x/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.green\", "+String.format("%.5f",v.lightColor.y/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.blue\", "+String.format("%.5f",v.lightColor.z/255.0)+", null);");
                    // Intensity is divided by 255 as well; a parsed intensity of 200 is written as
                    // 0.78431.
                    scripter.println("SetValue (\""+lightname+".light.soft_light.intensity\", "+String.format("%.5f",v.lightIntensity/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.shadow\", true, null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.factor\", 0.1, null);");
                    scripter.println("Translate (\""+lightname+"\", "+String.format("%.5f",v.origin.x)+","+String.format("%.5f",v.origin.y)+","+String.format("%.5f",v.origin.z)+",siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, null, null, 0, null);");
                    scripter.moveNode(lightname,"map");
                }
                if (v.classname.equals("point_spotlight"))
                {
                    lightname="lightspotpoint_"+String.format("%04d",lightnum++);
                    scripter.println("GetPrimLight (\"Point.Preset\", \"Point\", \"\", null, null, null);");
                    scripter.println("SetValue (\"Point.Name\", \""+lightname+"\", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.red\", "+String.format("%.5f",v.lightColor.x/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.green\", "+String.format("%.5f",v.lightColor.y/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.blue\", "+String.format("%.5f",v.lightColor.z/255.0)+", null);");
                    // This branch writes a fixed intensity of 1 and does not use the parsed
                    // intensity; the falloff comes from the start and stop values below.
                    scripter.println("SetValue (\""+lightname+".light.soft_light.intensity\", \"1\", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.atten\", \"true\", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.mode\", \"0\", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.start\", "+String.format("%.5f",v.lightSpotLightLengthStart)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.stop\", "+String.format("%.5f",v.lightSpotLightLengthStop)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.shadow\", true, null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.factor\", 0.1, null);");
                    scripter.println("Translate (\""+lightname+"\", "+String.format("%.5f",v.origin.x)+","+String.format("%.5f",v.origin.y)+","+String.format("%.5f",v.origin.z)+",siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, null, null, 0, null);");
                    scripter.moveNode(lightname,"map");
                    
                }
                if (v.classname.equals("light_spot"))
                {
                    lightname="lightspot_"+String.format("%04d",lightnum++);
                    // The spot preset is created under default names, then the root, light and
                    // interest are renamed to name, name_light and name_interest, so the following
                    // commands can address each part.
                    scripter.println("GetPrimLight (\"Spot.Preset\", \"Spot\", \"\", null, null, null);");
                    scripter.println("SetValue (\"Spot_Root.Spot.Name\", \""+lightname+"_light\", null);");
                    scripter.println("SetValue (\"Spot_Root.Spot_Interest.Name\", \""+lightname+"_interest\", null);");
                    scripter.println("SetValue (\"Spot_Root.Name\", \""+lightname+"\", null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.LightCone\", "+String.format("%.5f",v.lightCone)+", null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.soft_light.color.red\", "+String.format("%.5f",v.lightColor.x/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.soft_light.color.green\", "+String.format("%.5f",v.lightColor.y/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.soft_light.color.blue\", "+String.format("%.5f",v.lightColor.z/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.soft_light.intensity\", "+String.format("%.5f",v.lightIntensity/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.LightExponent\", "+String.format("%.5f",v.lightExponent)+", null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.soft_light.atten\", true, null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.soft_light.shadow\", true, null);");
                    scripter.println("SetValue (\""+lightname+"_light.light.soft_light.factor\", 0.1, null);");
                    scripter.println("SelectObj (\""+lightname+"_interest\", null, null);");
                    // Resetting the interest, light and root transforms means the rotations and
                    // translation below start from identity.
                    scripter.println("ResetTransform (null, siObj, siSRT, siXYZ);");
                    scripter.println("SelectObj (\""+lightname+"_light\", null, null);");
                    scripter.println("ResetTransform (null, siObj, siSRT, siXYZ);");
                    scripter.println("SelectObj (\""+lightname+"\", null, null);");
                    scripter.println("ResetTransform (null, siObj, siSRT, siXYZ);");
                    // The interest is placed 10 units along the local x axis, so before rotation
                    // the light points along +x.
                    scripter.println("Translate (\""+lightname+"_interest\", 10, 0, 0, "+"siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, null, null, 0, null);");
                    // Rotations are applied in the order z, y, x. The z rotation uses the second
                    // angles value, y uses the negated first value, and x uses the third. For
                    // example, angles "-45 90 0" rotate by 90 about z, 45 about y and 0 about x.
                    scripter.println("Rotate (\""+lightname+"\", 0, 0, "+String.format("%.5f",v.lightSpot.z)+", siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, 0, null);");
                    scripter.println("Rotate (\""+lightname+"\", 0, "+String.format("%.5f",v.lightSpot.y*-1.0F)+",0 , siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, 0, null);");
                    scripter.println("Rotate (\""+lightname+"\", "+String.format("%.5f",v.lightSpot.x)+",0 ,0 , siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, 0, null);");
                    // The translation to the entity origin is in global space and comes after the
                    // rotations, so it does not rotate the position.
                    scripter.println("Translate (\""+lightname+"\", "+String.format("%.5f",v.origin.x)+","+String.format("%.5f",v.origin.y)+","+String.format("%.5f",v.origin.z)+",siRelative, siGlobal, siObj, siXYZ, null, null, null, null, null, null, null, null, null, 0, null);");
                    scripter.println("CopyPaste(\""+lightname+"_light"+"\", null, \"lightspots_lights\", 1);");
                    scripter.moveNode(lightname,"map");
                }
                // Every light_environment overwrites the scene-wide ambience, so the last one in
                // the entity list decides it. The infinite light is named directly through the
                // GetPrimLight call instead of being renamed afterwards.
                if (v.classname.equals("light_environment"))
                {
                    // Ambience is the ambient color times the ambient intensity, each divided by
                    // 255. Ambient 128 with intensity 200 gives 0.50196*0.78431 = 0.39370.
                    scripter.println("SetValue (\"Scene_Root.AmbientLighting.ambience.red\", "+String.format("%.5f",v.lightAmbient.x/255.0*(v.lightAmbientIntensity/255.0))+", null);");
                    scripter.println("SetValue (\"Scene_Root.AmbientLighting.ambience.green\", "+String.format("%.5f",v.lightAmbient.y/255.0*(v.lightAmbientIntensity/255.0))+", null);");
                    scripter.println("SetValue (\"Scene_Root.AmbientLighting.ambience.blue\", "+String.format("%.5f",v.lightAmbient.z/255.0*(v.lightAmbientIntensity/255.0))+", null);");
                    lightname="lightenvironment_"+String.format("%04d",lightnum++);
                    scripter.println("GetPrimLight (\"Infinite.Preset\", \""+lightname+"\", \"\", null, null, null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.red\", "+String.format("%.5f",v.lightColor.x/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.green\", "+String.format("%.5f",v.lightColor.y/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.color.blue\", "+String.format("%.5f",v.lightColor.z/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.intensity\", "+String.format("%.5f",v.lightIntensity/255.0)+", null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.shadow\", true, null);");
                    scripter.println("SetValue (\""+lightname+".light.soft_light.factor\", 0.1, null);");
                    // This uses the same z, negated y, x rotation order and angle mapping as the
                    // spot lights.
                    scripter.println("Rotate (\""+lightname+"\", 0, 0, "+String.format("%.5f",v.lightSpot.z)+", siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, 0, null);");
                    scripter.println("Rotate (\""+lightname+"\", 0, "+String.format("%.5f",v.lightSpot.y*-1.0F)+",0 , siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, 0, null);");
                    scripter.println("Rotate (\""+lightname+"\", "+String.format("%.5f",v.lightSpot.x)+",0 ,0 , siRelative, siLocal, siObj, siXYZ, null, null, null, null, null, null, null, 0, null);");
                    scripter.println("Translate (\""+lightname+"\", "+String.format("%.5f",v.origin.x)+","+String.format("%.5f",v.origin.y)+","+String.format("%.5f",v.origin.z)+",siRelative, siGlobal, siObj, siXYZ, null, null, null, null, null, null, null, null, null, 0, null);");
                    scripter.moveNode(lightname,"map");
                }
            }
        }
        
        return true;
    }

    /**
     * The lump must lie wholly inside the file: with offset 1000, length 200 and a 1100-byte file,
     * the end 1200 exceeds the size and the test fails. A -1 from a failed directory read fails
     * the non-negative tests, and an empty lump at the file end passes.
     */
    private boolean isLumpInFile(LumpEntry lump)
    {
        return lump.getOffset()>=0 && lump.getLength()>=0 && lump.getOffset()+lump.getLength()<=fileSize;
    }

    /**
     * Little-endian: bytes 01 02 00 00 give 513. The long cast on the top byte keeps FF FF FF FF
     * as 4294967295 instead of going negative. It returns -1 when fewer than four bytes remain,
     * for example at offset fileSize-3, and no in-file value can be -1.
     */
    private long getUnsignedInt32(int offset)
    {
        if (offset<0 || offset>fileSize-4) return -1;
        long result=0;
        int b0=0xFF & fileBytes[offset+0];
        int b1=0xFF & fileBytes[offset+1];
        int b2=0xFF & fileBytes[offset+2];
        int b3=0xFF & fileBytes[offset+3];
        result=((long)b3<<24)|(b2<<16)|(b1<<8)|b0;
        return result;
    }
    
    /**
     * The int expression is sign-extended when it widens to long, so FE FF FF FF gives -2. An
     * out-of-file read also returns -1, the same as bytes FF FF FF FF.
     */
    private long getSignedInt32(int offset)
    {
        if (offset<0 || offset>fileSize-4) return -1;
        long result=0;
        int b0=0xFF & fileBytes[offset+0];
        int b1=0xFF & fileBytes[offset+1];
        int b2=0xFF & fileBytes[offset+2];
        int b3=0xFF & fileBytes[offset+3];
        result=(b3<<24)|(b2<<16)|(b1<<8)|b0;
        if ((result & 0x80000000)!=0) result=result|0xFFFFFFFF00000000L;
        return result;
    }
    
    /**
     * Little-endian, 0 to 65535: bytes 34 12 give 4660. It returns -1 when fewer than two bytes
     * remain.
     */
    private long getUnsignedInt16(int offset)
    {
        if (offset<0 || offset>fileSize-2) return -1;
        long result=0;
        int b0=0xFF & fileBytes[offset+0];
        int b1=0xFF & fileBytes[offset+1];
        result=(b1<<8)|b0;
        return result;
    }
    
    private int getSignedInt16(int offset)
    {
        if (offset<0 || offset>fileSize-2) return -1;
        int result=0;
        int b0=0xFF & fileBytes[offset+0];
        int b1=0xFF & fileBytes[offset+1];
        result=(b1<<8)|b0;
        if ((result & 0x8000)!=0) result=result|0xFFFF0000;
        return result;
    }
    
    private int getUnsignedInt8(int offset)
    {
        if (offset<0 || offset>=fileSize) return -1;
        int result=0;
        int b0=0xFF & fileBytes[offset+0];
        result=b0;
        return result;
    }

    /**
     * Each byte maps to the char of the same value, from 0 to 255. The long cast keeps
     * offset+length from overflowing int. It returns null rather than throwing when the range
     * leaves the file; analyzeLump depends on the exception that follows from using that null.
     */
    private String getCharSequence(int offset, int length)
    {
        if (offset<0 || length<0 || (long)offset+length>fileSize) return null;
        String result="";
        int c;
        for (int i=0; i<length; i++)
        {
            c=0xFF & fileBytes[offset+i];
            result=result+Character.toString((char)c);
        }
        return result;
    }
    
    /**
     * Returns 0 outside the file, which the name and entity loops treat as the end of the text.
     */
    private char getByteChar(int offset)
    {
        if (offset<0 || offset>=fileSize) return 0;
        int c=0xFF & fileBytes[offset];
        return (char)c;
    }

    /**
     * Static, so it is shared by every BSP instance for the life of the JVM, and materials found
     * for one map are reused for the next. It only grows, is searched linearly by lowercase name,
     * and also holds entries for materials that were not found.
     */
    private static ArrayList<MaterialCacheEntry> materialCache=new ArrayList<MaterialCacheEntry>(20);
    
    /**
     * The lookup order is cache, then the full name plus ".vmt", then the basename plus ".vmt".
     * The method then reads $basetexture and $bumpmap from the material file and resolves each to
     * a ".tga" through CacheFilenames. It never returns null; a missing texture shows up as a null
     * tgaFile.
     */
    private MaterialCacheEntry findMaterial(String materialname)
    {
        MaterialCacheEntry returnValue=new MaterialCacheEntry();
        String line;
        String[] splitted;
        String mat=materialname.toLowerCase();
        
        returnValue.materialName=mat;
        returnValue.bumpmapFile=null;
        returnValue.tgaFile=null;
        
        // Cached entries with a null tgaFile also match, so a failed lookup is not repeated for
        // the same name.
        for (MaterialCacheEntry m : materialCache)
        {
            if (m.materialName.equals(mat)) return m;
        }
        
        Console.println(" - Search Material : "+mat);
        // The name is searched through CacheFilenames.getFullNameByEndingFullFileName; a null
        // answer means no file was found.
        String found=CacheFilenames.getFullNameByEndingFullFileName(mat+".vmt");
        if (found==null)
        {
            Console.println("   - Material not found ... try to find it by just the basename ... maybe the wrong one");
            // The fallback keeps only the last path element: "brick/wall01" becomes "wall01". The
            // log message warns that this may pick a different material with the same basename.
            String searchfake=new File(mat).getName();
            Console.println("   - Post Search Material : "+searchfake);
            found=CacheFilenames.getFullNameByEndingFullFileName(searchfake+".vmt");
            if (found==null)
            {
                Console.println("   - Material really NOT FOUND ... adding fake into my personal search list for faster scan");
                // The entry cached here is a separate object from the one returned; both have a
                // null tgaFile, so later hits come from the cache entry.
                MaterialCacheEntry m=new MaterialCacheEntry();
                m.materialName=mat;
                m.tgaFile=null;
                materialCache.add(m);
                return returnValue;
            }
        }
        
        File vmt=new File(found);
        Console.println(" - Found : "+found);
        // try-with-resources closes the reader on every return and on exceptions.
        try (BufferedReader in=new BufferedReader(new FileReader(vmt)))
        {
            while ((line=in.readLine())!=null)
            {
                // Each line is reduced to space-separated tokens: lowercase, quotes dropped,
                // backslashes turned into '/', tabs turned into spaces. The key must be the first
                // token and the value the second.
                if (line.isEmpty()) continue;
                line=line.toLowerCase();
                line=line.replaceAll("\"",""); // Anfuehrungsstriche killen
                line=line.replaceAll("\\\\","/"); // Slashes killen
                line=line.replaceAll("\t"," ");
                line=line.trim();
                splitted=line.split(" +");
                if (splitted.length<=1) continue;
                if (splitted[0].equals("$basetexture"))
                {
                    Console.println("   - Search Base texture : "+splitted[1]);
                    // These characters are replaced by '_' before the texture search. For example,
                    // a value "brick\wall{01" becomes "brick/wall_01" after the line cleanup, and
                    // "brick/wall_01.tga" is searched.
                    String searchTGA=splitted[1].replace('+', '_');
                    searchTGA=searchTGA.replace('{', '_');
                    searchTGA=searchTGA.replace('}', '_');
                    searchTGA=searchTGA.replace('~', '_');
                    String foundTGA=CacheFilenames.getFullNameByEndingFullFileName(searchTGA+".tga");
                    if (foundTGA==null)
                    {
                        Console.println("   - Base Texture not Found ! Adding fake entry for faster lookups");
                        // tgaFile stays null, the caller then substitutes a placeholder texture name
                        materialCache.add(returnValue);
                        // Returning here stops reading the file, so a $bumpmap line after an
                        // unfound base texture is never read.
                        return returnValue;
                    }
                    Console.println("   - Base Texture found : "+foundTGA);
                    returnValue.tgaFile=foundTGA;
                }
                if (splitted[0].equals("$bumpmap"))
                {
                    Console.println("   - Search Bumpmap texture : "+splitted[1]);
                    String searchTGA=splitted[1].replace('+', '_');
                    searchTGA=searchTGA.replace('{', '_');
                    searchTGA=searchTGA.replace('}', '_');
                    searchTGA=searchTGA.replace('~', '_');
                    String foundTGA=CacheFilenames.getFullNameByEndingFullFileName(searchTGA+".tga");
                    if (foundTGA==null)
                    {
                        Console.println("   - Bumpmap Texture not Found ! Ignoring");
                        // This continue only skips to the next line; the entry keeps a null
                        // bumpmapFile.
                        continue;
                    }
                    Console.println("   - Bumpmap Texture found : "+foundTGA);
                    returnValue.bumpmapFile=foundTGA;
                }
            }
            // The entry is cached whether or not a base texture was found, so later lookups return
            // it without reading the file again.
            materialCache.add(returnValue);
            if (returnValue.tgaFile!=null) return returnValue;
            Console.println(" - No valid Basetextures defined in VMT !");
        }
        catch (Exception e)
        {
            // When reading fails before the entry is cached, the same material is searched again
            // on its next lookup, and the caller substitutes a placeholder for the null tgaFile.
            e.printStackTrace();
        }
        return returnValue;
    }
    
}
