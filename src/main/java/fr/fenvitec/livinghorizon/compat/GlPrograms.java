/*
 * Builds OpenGL programs from GLSL source. shader compiles one stage after splicing in the cached
 * depth-math text, and program compiles both stages, links them, and then releases them. A failed
 * compile or link deletes whatever was created and throws IllegalStateException with the driver's
 * info log. fullScreen pairs any fragment shader with a vertex stage that needs no vertex buffer.
 * Every call needs a current GL context on the calling thread.
 */
package fr.fenvitec.livinghorizon.compat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;

/** Compiles and links the mod's own GLSL programs. */
final class GlPrograms {
    private GlPrograms() {}

    // Vertex shader for a full-screen triangle built from gl_VertexID alone.
    private static final String FULL_SCREEN = """
            #version 330 core
            void main() {
                vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
            }
            """;

    /**
     * The vertex stage takes its corners from gl_VertexID: IDs 0, 1 and 2 give (0,0), (2,0) and
     * (0,2), which map to (-1,-1), (3,-1) and (-1,3), a triangle covering the whole screen when
     * drawn with three vertices.
     */
    static int fullScreen(String name, String fragment, String... samplers) {
        return program(name, FULL_SCREEN, fragment, samplers);
    }

    static int program(String name, String vertex, String fragment, String... samplers) {
        int vs = shader(name, GL20C.GL_VERTEX_SHADER, vertex);
        int fs;
        try {
            fs = shader(name, GL20C.GL_FRAGMENT_SHADER, fragment);
        } catch (RuntimeException e) {
            GL20C.glDeleteShader(vs);
            throw e;
        }

        int linked = GL20C.glCreateProgram();
        GL20C.glAttachShader(linked, vs);
        GL20C.glAttachShader(linked, fs);
        GL20C.glLinkProgram(linked);
        // The linked program keeps the stages; they are only flagged for deletion.
        GL20C.glDeleteShader(vs);
        GL20C.glDeleteShader(fs);
        // The stages are already flagged for deletion here, so deleting a failed program frees
        // them too.
        if (GL20C.glGetProgrami(linked, GL20C.GL_LINK_STATUS) == GL11C.GL_FALSE) {
            String log = GL20C.glGetProgramInfoLog(linked);
            GL20C.glDeleteProgram(linked);
            throw new IllegalStateException(name + " program: " + log);
        }
        if (samplers.length > 0) {
            // Each sampler gets the texture unit of its position; the previously
            // bound program is restored afterwards.
            int previous = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            GL20C.glUseProgram(linked);
            for (int unit = 0; unit < samplers.length; unit++) {
                // Example: samplers "a" and "b" bind a to unit 0 and b to unit 1. A name the
                // linker removed gives location -1, which glUniform1i ignores.
                GL20C.glUniform1i(GL20C.glGetUniformLocation(linked, samplers[unit]), unit);
            }
            GL20C.glUseProgram(previous);
        }
        return linked;
    }

    static int shader(String name, int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, withDepthMath(source));
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == GL11C.GL_FALSE) {
            String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException(name + (type == GL20C.GL_VERTEX_SHADER ? " vertex shader: " : " fragment shader: ") + log);
        }
        return shader;
    }

    /** Directive replaced by the shared depth math before compiling. */
    static final String DEPTH_MATH = "#include <livinghorizon:far_depth.glsl>";

    private static final String DEPTH_MATH_FILE =
            "/assets/livinghorizon/shaders/include/far_depth.glsl";

    private static String depthMath;

    /**
     * Replaces {@value #DEPTH_MATH} with the contents of the depth math file,
     * read once and cached.
     */
    static String withDepthMath(String source) {
        if (!source.contains(DEPTH_MATH)) return source;
        // The file is read only when a source uses the directive. A missing resource throws and
        // leaves the cache empty, so the next call tries again.
        if (depthMath == null) {
            try (InputStream in = GlPrograms.class.getResourceAsStream(DEPTH_MATH_FILE)) {
                if (in == null) {
                    throw new IllegalStateException("missing " + DEPTH_MATH_FILE);
                }
                depthMath = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Every occurrence of the directive is replaced, not just the first.
        return source.replace(DEPTH_MATH, depthMath);
    }
}
