// Stand-in for Minecraft's Resource: only what Sanctuary calls.
package net.minecraft.server.packs.resources;

public class Resource {

    public java.io.BufferedReader openAsReader() throws java.io.IOException {
        return new java.io.BufferedReader(new java.io.StringReader(""));
    }

    public java.io.InputStream open() throws java.io.IOException {
        return java.io.InputStream.nullInputStream();
    }

    public String sourcePackId() {
        return "";
    }
}
