// Stand-in for android.graphics.pdf.PdfRenderer, a renderer that Robolectric lacks: it reads the
// PDF from the descriptor it is given, counts its page objects, gives each page its MediaBox size
// in points (a page without one takes its page tree's), draws nothing, and closes the descriptor.
package com.velnotix.device;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
  private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
  private static final Pattern MEDIA_BOX = Pattern.compile(
      "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

  @RealObject private PdfRenderer renderer;
  private ParcelFileDescriptor input;
  private final List<int[]> sizes = new ArrayList<>();

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(),
        StandardCharsets.ISO_8859_1);
    if (!text.startsWith("%PDF-")) throw new IOException("not a PDF");
    int[] inherited = null;
    List<String> pages = new ArrayList<>();
    Matcher object = OBJECT.matcher(text);
    while (object.find()) {
      String body = object.group(1);
      if (PAGES.matcher(body).find()) {
        // Only the first page tree node with a MediaBox gives the fallback size for every page,
        // whereas PDF inheritance takes it from each page's own nearest ancestor.
        if (inherited == null) inherited = size(body);
      } else if (PAGE.matcher(body).find()) {
        pages.add(body);
      }
    }
    for (String page : pages) {
      int[] size = size(page);
      if (size == null) size = inherited;
      if (size == null) throw new IOException("page without a MediaBox");
      sizes.add(size);
    }
    if (sizes.isEmpty()) throw new IOException("no pages");
  }

  private static int[] size(String body) {
    Matcher box = MEDIA_BOX.matcher(body);
    if (!box.find()) return null;
    double width = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
    double height = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
    return new int[] {(int) Math.round(Math.abs(width)), (int) Math.round(Math.abs(height))};
  }

  @Implementation
  protected int getPageCount() {
    return sizes.size();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
    // Unlike the platform renderer, another page may be opened while one is still open, because
    // the page's close does nothing here.
    PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    ShadowPage shadow = Shadow.extract(page);
    shadow.size = sizes.get(index);
    shadow.index = index;
    return page;
  }

  @Implementation
  protected void close() {
    try {
      input.close();
    } catch (IOException ignored) {
    }
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private int[] size;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {}

    @Implementation protected int getIndex() { return index; }
    @Implementation protected int getWidth() { return size[0]; }
    @Implementation protected int getHeight() { return size[1]; }

    /**
     * Leaves the bitmap untouched and checks neither its format nor the other arguments, unlike
     * the platform, which draws the page into it.
     */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {}

    @Implementation
    protected void close() {}
  }
}
