/*
 * Empty open base type that every model class shown here extends.
 */
package com.tortetra.base.model

open class BaseBean {
}
