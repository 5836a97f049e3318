/*
 * Describes one dataset of an XPT library; Lombok generates its builder, all-args constructor and
 * getters.
 */
package net.ralsania.datatable.provider.sas.xpt.library;

import java.net.URI;
import java.nio.charset.Charset;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.library.ILibraryMember;

@Builder
@AllArgsConstructor
@Getter
public class XptLibraryMember implements ILibraryMember {
    private final String name;
    private final String label;
    private final URI uri;
    private final XptLibrary library;
    /**
     * This is the only non-final field, but no setter is generated, so the array reference is set
     * only at construction.
     */
    private DataTableColumnMeta[] columns;
    private final Charset charset;
}
