/*
 * An empty marker interface, implemented by TimberLogImplementation.
 */
package com.alverio.qicoDirect;

interface TimberLog {

}
