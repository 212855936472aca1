/*
 * Loads a mesh from a raw resource: an 8-byte header whose first int selects triangle-list or
 * triangle-strip layout, then two counts, the vertex floats and the 16-bit indices. The vertices
 * and indices are passed to uploadVertices and uploadIndices. draw issues one indexed draw whose
 * vertex count reverses the triangle count stored at load time, then draws the node's children.
 */
package com.mironia.Z3DLib.scene;

import android.content.Context;
import android.opengl.GLES20;
import com.mironia.Z3DLib.render.GlRenderer;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 网格模型类
 */
public class Mesh extends SceneNode  {

    protected int triangleCount;
    private boolean enabled;
    private int reserved;
    protected boolean stripped;
    private int offset;



    protected Mesh() {
        this.triangleCount = 0;

        this.enabled = true;
        this.reserved = 0;
        this.stripped = false;
        this.offset = 0;
    }

    public Mesh(Context context, int resId) {
        this.triangleCount = 0;


        this.enabled = true;
        this.reserved = 0;
        this.stripped = false;
        this.offset = 0;

        // For any other header value nothing more is read and triangleCount stays 0, so draw skips
        // the geometry but still draws the children.
        DataInputStream in = new DataInputStream(context.getResources().openRawResource(resId));
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(byteOrder);
        try {
            in.readFully(byteBuffer.array());
            int magic = byteBuffer.getInt(); //读取文件头
            if (magic == 600906496) {  //有序三角序列
                this.stripped = false;
                this.readData(in);
            } else if (magic == 600906497) { //三角条带格式
                this.stripped = true;
                this.readData(in);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 读取所有模型数据，只在初始化阶段使用
    private void readData(DataInputStream in) throws IOException{
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(byteOrder);
        in.readFully(byteBuffer.array());
        int floatCount = byteBuffer.getInt();    //顶点数据的浮点数个数
        // Both counts are in elements, so the payloads are floatCount*4 and indexCount*2 bytes.
        int indexCount = byteBuffer.getInt();   //索引个数

        //读取顶点数据
        ByteBuffer vertexByteBuffer = ByteBuffer.allocate(floatCount * 4);
        vertexByteBuffer.order(byteOrder);
        in.readFully(vertexByteBuffer.array());

        this.uploadVertices(vertexByteBuffer.asFloatBuffer());

        //读取索引列表
        ByteBuffer indexByteBuffer = ByteBuffer.allocate(indexCount * 2); //短整型索引
        indexByteBuffer.order(byteOrder);
        in.readFully(indexByteBuffer.array());

        this.uploadIndices(indexByteBuffer.asShortBuffer());

        //有序三角序列中索引数/3才是三角形数目，条带中为索引数-2
        if (this.stripped) {
            // Example: 36 list indices give 12 triangles, and 14 strip indices also give 12.
            this.triangleCount = indexCount - 2;
        } else {
            this.triangleCount = indexCount / 3;
        }
    }


    @Override
    public void draw(GlRenderer renderer) {
        prepareDraw(renderer);
        if (this.triangleCount > 0) {
            drawTextured(renderer);
            // offset is never changed in this class, so texture 0 is bound.
            renderer.bindTexture(this.offset);
            if (this.stripped) {
                // The vertex count turns back into indices: 12 strip triangles draw 14, and 12
                // list triangles draw 36.
                drawElements(renderer, GLES20.GL_TRIANGLE_STRIP, this.triangleCount + 2, 0);
            } else {
                drawElements(renderer, GLES20.GL_TRIANGLES, this.triangleCount * 3, 0);
            }
        }
        drawChildren(renderer);
        endDraw(renderer);
    }

}
