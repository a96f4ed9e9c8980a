// Stand-in for the platform class kd.bos.metadata.dao.MetaCategory, written from this project's calls.
package kd.bos.metadata.dao;

/** The kinds of design metadata of a form. */
public enum MetaCategory {
    Form,
    Entity
}
