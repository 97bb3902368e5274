/*
 * Plain data node holding length, kind, start and end values, a 63-character string buffer and a
 * link to the next node.
 */
package com.talvarix.der;

final class Chunk
{
    protected int length;

    protected byte kind;

    protected int start;

    protected int end;

    protected String buffer = new String(new char[63]);

    protected Chunk next;
}
