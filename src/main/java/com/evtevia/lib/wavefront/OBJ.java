/*
 * Collects textured polygons grouped by texture and writes them out as a Wavefront OBJ file plus a
 * matching MTL material library. addFaceByListXYZUVVertices finds or creates a TextureEntry keyed
 * by the material's texture path, then builds a FaceEntry whose vertices share one flat normal and
 * appends it to that entry. exportToFile walks texturesList in insertion order, numbering
 * vertices, normals and UVs as it writes them, and passes each group and material to the Scripter.
 * Faces must be added before export, because export writes the lists as they stand.
 */
package com.evtevia.lib.wavefront;

import com.evtevia.lib.softimage.Scripter;
import com.evtevia.lib.sourceengine.structBSP.MaterialCacheEntry;
import com.evtevia.lib.wavefront.struct.FaceEntry;
import com.evtevia.lib.wavefront.struct.TextureEntry;
import com.evtevia.lib.wavefront.struct.VertexEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class OBJ
{
	/**
	 * Next material number; each new TextureEntry takes it, so the first one becomes "mat0001".
	 */
	private long materialNum=1;
	/**
	 * Holds one entry per distinct texture path, in first-seen order, and export writes groups and
	 * materials in this order.
	 */
	private ArrayList<TextureEntry> texturesList = new ArrayList<TextureEntry>(100);
	
	/**
	 * Expects the list to hold five doubles per vertex (x, y, z, u, v), so 15 values give a
	 * triangle; any trailing values beyond a multiple of five are dropped by the integer division
	 * below.
	 */
	public void addFaceByListXYZUVVertices(ArrayList<Double> list, MaterialCacheEntry material)
	{
		TextureEntry tex = null;
		
		// Linear search by exact path string, so paths that differ only in slash direction or case
		// get separate materials.
		for (TextureEntry t : this.texturesList)
		{
			if (t.texturePath.equals(material.tgaFile))
			{
				tex = t;
				break;
			}
		}
		
		if (tex==null)
		{
			tex = new TextureEntry();
			tex.texturePath = material.tgaFile;
			tex.bumpmapPath = material.bumpmapFile;
			tex.materialName = "mat"+String.format("%04d", this.materialNum++);
			
			// Paths with this prefix also get a material name built from the path, with slashes
			// and backslashes turned into underscores so the name holds no path separators.
			if (material.tgaFile.startsWith("no_texture-"))
			{
				tex.unknownMaterial=true;
				
				String name = material.tgaFile;
				name=name.replaceAll("\\\\", "_");
				name=name.replaceAll("/", "_");

				tex.unknownMaterialName="unknown_mat"+String.format("%04d", this.materialNum)+"-"+name;
			}
			
			this.texturesList.add(tex);
		}
		
		FaceEntry face = new FaceEntry();

		// the list holds x, y, z, u, v for each vertex
		int count = list.size() / 5;
		// Fewer than three vertices cannot define a normal, so such a face is dropped with only a
		// console message.
		if (count<3) 
		{
			System.out.println("ignoring a face ... list contains less than 3 coordinates");
			return;
		}
		
		for (int vertexIndex=0; vertexIndex<count; vertexIndex++)
		{
			double x = list.get(vertexIndex*5+0);
			double y = list.get(vertexIndex*5+1);
			double z = list.get(vertexIndex*5+2);
			double u = list.get(vertexIndex*5+3);
			double v = list.get(vertexIndex*5+4);
			
			VertexEntry vert = this.makeVertex(x, y, z);
			vert.u=u;
			vert.v=v;
			face.vertices.add(vert);
		}
		
		// Only the first three vertices set the normal, so a non-planar polygon gets the normal of
		// its first corner.
		VertexEntry v1 = face.vertices.get(0);
		VertexEntry v2 = face.vertices.get(1);
		VertexEntry v3 = face.vertices.get(2);

		face.normal = this.calcFaceNormal(v1, v2, v3);
		
		// Every vertex gets the same face normal, so shading is flat with no smoothing across
		// faces.
		for (VertexEntry v : face.vertices)
		{
			v.setNormal(face.normal);
		}
		
		tex.facesList.add(face);
	}
	
	/**
	 * Writes the OBJ and then the MTL; if an exception occurs, it is printed and the open writer
	 * is closed, leaving whatever was written so far.
	 */
	public void exportToFile(String filenameOBJ, String filenameMTL, Scripter scripter)
	{
		OutputStreamWriter out = null;
		try 
		{
			// OBJ indices are 1-based and global across groups, so these counters run through the
			// whole file.
			long group=1;
			long vertex=1;
			long vertexnormal=1;
			long vertexuv=1;

			File file = new File(filenameOBJ);
		    // Deleting and then recreating the file discards any earlier contents.
		    file.delete();
		    file.createNewFile();

			out = new OutputStreamWriter(new FileOutputStream(file));

			scripter.importOBJ(filenameOBJ);
			
			// Only the MTL file's name is written, so the OBJ expects the MTL file in the same
			// folder.
			out.write("mtllib "+(new File(filenameMTL)).getName()+"\r\n");
			
			for (TextureEntry t : this.texturesList)
			{
				t.isExported=true;
				
				// Group names join a five-digit counter and the material name, e.g.
				// "group00001_mat0001"; the scripter receives the same name.
				out.write("g group"+String.format("%05d", group)+"_"+t.materialName+"\r\n");
				scripter.moveNode("group"+String.format("%05d", group)+"_"+t.materialName, "map");
				group++;
				
				if (!t.unknownMaterial) out.write("usemtl "+t.materialName+"\r\n");
				else out.write("usemtl "+t.unknownMaterialName+"\r\n");

				// Each face writes its own v, vn and vt lines, so no vertex is shared: the first
				// triangle becomes "f 1/1/1 2/2/2 3/3/3" and the next one starts at 4.
				for (FaceEntry f : t.facesList)
				{
					for (VertexEntry v : f.vertices)
					{

						// The numbers stored here are read back when the f line is written below.
						v.output_vertex_num=vertex++;
						
						out.write("\r\nv ");
						out.write(this.printDouble(v.x)+" ");
						out.write(this.printDouble(v.y)+" ");
						out.write(this.printDouble(v.z)+" ");
					}
					
					out.write("\r\n");

					for (VertexEntry v : f.vertices)
					{
						v.output_normal_num=vertexnormal++;
						
						out.write("\r\nvn ");
						out.write(this.printDouble(v.nx)+" ");
						out.write(this.printDouble(v.ny)+" ");
						out.write(this.printDouble(v.nz)+" ");
					}
					
					out.write("\r\n");

					for (VertexEntry v : f.vertices)
					{
						v.output_uv_num=vertexuv++;
						
						out.write("\r\nvt ");
						out.write(this.printDouble(v.u)+" ");
						out.write(this.printDouble(v.v)+" ");
					}
					
					out.write("\r\n");

					out.write("\r\nf ");
					for (VertexEntry v : f.vertices)
					{
						// OBJ face tokens are ordered vertex/uv/normal.
						out.write(v.output_vertex_num+"/"+v.output_uv_num+"/"+v.output_normal_num+" ");
					}
					
					out.write("\r\n");
				}
				out.write("\r\n");
			}

			out.write("\r\n");
			out.flush();
			out.close();		    


			file = new File(filenameMTL);
		    file.delete();
		    file.createNewFile();

			out = new OutputStreamWriter(new FileOutputStream(file));

			for (TextureEntry t : this.texturesList)
			{
				// Only materials whose group was written to the OBJ go into the MTL.
				if (!t.isExported) continue;
				
				if (!t.unknownMaterial) out.write("newmtl "+t.materialName+"\r\n");
				else out.write("newmtl "+t.unknownMaterialName+"\r\n");
				
				// Every material gets these fixed lighting constants; only the texture maps
				// differ.
				out.write("Ka 0.5 0.5 0.5\r\n");
				out.write("Kd 0.5 0.5 0.5\r\n");
				out.write("Ks 0 0 0\r\n");
				out.write("d 1\r\n");
				out.write("Ns 25\r\n");
				
				// Backslashes in texture paths become forward slashes.
				out.write("map_Ka "+t.texturePath.replaceAll("\\\\", "/")+"\r\n");
				out.write("map_Kd "+t.texturePath.replaceAll("\\\\", "/")+"\r\n");
				
				// Scripter material calls are skipped for no_texture materials.
				if (!t.unknownMaterial) scripter.materialJoinTextureToAmbient(t.materialName);

		
				if (t.bumpmapPath!=null)
				{
					out.write("map_bump "+t.bumpmapPath.replaceAll("\\\\", "/")+"\r\n");
					out.write("bump "+t.bumpmapPath.replaceAll("\\\\", "/")+"\r\n");

					if (!t.unknownMaterial) scripter.materialMakeNormalMap(t.materialName, t.bumpmapPath.replaceAll("\\\\", "/"));
				}
				
				out.write("\r\n");
			}

			out.write("\r\n");
			out.flush();
			out.close();		    
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			try { if (out!=null) out.close(); } catch (Exception ee) {}
		} 
	}
	
	private String printDouble(double d)
	{
		// Setting the default locale to English makes %.6f use a dot as the decimal separator;
		// this changes the locale for the whole JVM.
		Locale.setDefault(Locale.ENGLISH);
		
		// NaN is written as 0.0, so unset VertexEntry fields, which default to NaN, come out as
		// zero.
		if (Double.isNaN(d)) return "0.0";
		
		// Gives six decimals, e.g. 1.0/3 becomes "0.333333".
		String t = String.format("%.6f", d);
		
		if (t==null || t.isEmpty() || t.equals("NaN")) return "0.0";
		
		return t;
	}
	
	private VertexEntry makeVertex(double x, double y, double z)
	{
		VertexEntry vertex = new VertexEntry();
		vertex.x=x;
		vertex.y=y;
		vertex.z=z;
		
		return vertex;
	}
	
	/**
	 * Returns the normalized cross product (v1 - v2) × (v3 - v2), stored in the x, y, z of a
	 * VertexEntry. For example, v1=(1,0,0), v2=(0,0,0) and v3=(0,1,0) give (0,0,-1) before the
	 * sign flip and (0,0,1) after it.
	 */
	private VertexEntry calcFaceNormal(VertexEntry v1, VertexEntry v2, VertexEntry v3)
	{
		VertexEntry normal = new VertexEntry();
		
		normal.x = (v1.z - v2.z) * (v3.y - v2.y) - (v1.y - v2.y) * (v3.z - v2.z);
		normal.y = (v1.x - v2.x) * (v3.z - v2.z) - (v1.z - v2.z) * (v3.x - v2.x);
		normal.z = (v1.y - v2.y) * (v3.x - v2.x) - (v1.x - v2.x) * (v3.y - v2.y);
		
		double normlength = Math.sqrt(normal.x*normal.x+normal.y*normal.y+normal.z*normal.z);
	
		// A near-zero length means the three points are collinear or repeated, so a fixed (0,-1,0)
		// is returned without the sign flip.
		if (normlength<= 0.001)
		{
			normal.x = 0.0;
			normal.y = -1;
			normal.z = 0.0;
			return normal;
		} 
		  else 
		  {
			normal.x /= normlength;
			normal.y /= normlength;
			normal.z /= normlength;
		}
		
		// The expressions above compute the reversed cross product, and negating it gives the
		// order stated for this method.
		normal.x*=(-1.0);
		normal.y*=(-1.0);
		normal.z*=(-1.0);
		
		return normal;
	}


}
