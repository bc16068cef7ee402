// Stand-in for a USB drive's storage provider (the document tree DiagLog.exportTo writes to): a
// ContentProvider over a folder that answers the tree's child query, create, delete and open
// calls. (Robolectric calls a provider's old five-argument query, which DocumentsProvider refuses.)
package vn.torlavio.climate.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class FolderDocuments : ContentProvider() {
    override fun onCreate() = true

    private fun file(id: String): File = when {
        id == ROOT -> folder
        id.startsWith("$ROOT/") -> File(folder, id.removePrefix("$ROOT/"))
        else -> throw FileNotFoundException(id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor {
        // Rows carry only id, name and size, with no MIME type or flags column, so a folder is not
        // marked with Document.MIME_TYPE_DIR the way a real documents provider marks it.
        val c = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE))
        val id = DocumentsContract.getDocumentId(uri)
        val files = if (uri.lastPathSegment == "children") file(id).listFiles()!!.sortedBy { it.name } else listOf(file(id))
        for (f in files) {
            val row = c.newRow()
            row.add(Document.COLUMN_DOCUMENT_ID, if (f == folder) ROOT else "$ROOT/${f.name}")
            row.add(Document.COLUMN_DISPLAY_NAME, f.name)
            row.add(Document.COLUMN_SIZE, f.length())
        }
        return c
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras?.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java) ?: return null
        val id = DocumentsContract.getDocumentId(uri)
        return when (method) {
            DocumentsContract.METHOD_CREATE_DOCUMENT -> {
                val f = File(file(id), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                if (!f.createNewFile()) throw IllegalStateException("đã có ${f.name}")
                Bundle().apply {
                    putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, "$ROOT/${f.name}"))
                }
            }
            DocumentsContract.METHOD_DELETE_DOCUMENT -> {
                if (!file(id).delete()) throw FileNotFoundException(id)
                Bundle()
            }
            else -> null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Every document reports no MIME type in this stub, unlike DocumentsProvider, whose getType
     * returns the type from the document's own query.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "vn.torlavio.climate.stubs.usb"
        private const val ROOT = "usb"
        private lateinit var folder: File

        /** Mounts [dir] as the drive; returns the tree Uri the picker would hand back. */
        fun attach(ctx: Context, dir: File): Uri {
            folder = dir.apply { mkdirs() }
            Robolectric.setupContentProvider(FolderDocuments::class.java, AUTHORITY)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }
}
