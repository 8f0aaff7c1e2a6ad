/* Stand-in of the platform's metadata categories; only form metadata is looked up. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
