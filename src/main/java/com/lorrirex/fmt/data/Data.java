/*
 * Empty base type that FMT extends; it declares no members.
 */
package com.lorrirex.fmt.data;

public class Data {
}
