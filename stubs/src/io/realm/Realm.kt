// Stand-in for Realm, whose native engine cannot load on the JVM: a small store of objects kept as
// JSON in the app's files, with only the calls the app makes. Objects that queries return inside a
// transaction are the stored ones; changes to them are saved when the transaction ends.
package io.realm

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

open class RealmObject

class RealmList<E> : ArrayList<E>()

class RealmQuery<E>(private val results: List<E>) {
    fun equalTo(field: String, value: String?) = RealmQuery(results.filter { e ->
        e!!.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(e) == value
    })

    fun findFirst(): E? = results.firstOrNull()

    fun findAll(): List<E> = results
}

class Realm private constructor() {
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    companion object {
        private val gson = Gson()
        private val instance = Realm()
        private val objects = LinkedHashMap<Class<*>, MutableList<Any>>()
        private lateinit var file: File

        @JvmStatic
        fun init(context: Context) = synchronized(instance) {
            file = File(context.filesDir, "default.realm.json")
            objects.clear()
            if (file.exists()) for ((name, list) in gson.fromJson(file.readText(), JsonObject::class.java).entrySet()) {
                val clazz = Class.forName(name)
                objects[clazz] = list.asJsonArray.mapTo(ArrayList()) { gson.fromJson(it, clazz) }
            }
        }

        @JvmStatic
        fun getDefaultInstance() = instance
    }

    /**
     * Returns the stored objects themselves rather than Realm's managed proxies, and edits reach
     * the file only when a transaction ends.
     */
    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = synchronized(this) {
        @Suppress("UNCHECKED_CAST")
        RealmQuery(ArrayList(objects[clazz] as List<E>? ?: emptyList()))
    }

    fun executeTransaction(transaction: Transaction) = synchronized(this) {
        transaction.execute(this)
        val json = JsonObject()
        for ((clazz, list) in objects) json.add(clazz.name, gson.toJsonTree(list))
        file.writeText(gson.toJson(json))
    }

    /**
     * Unlike Realm, neither this nor deleteAll checks for a write transaction.
     */
    fun <E : RealmObject> copyToRealm(obj: E): E =
        copyFromRealm(obj).also { objects.getOrPut(obj.javaClass) { ArrayList() }.add(it) }

    fun <E : RealmObject> copyFromRealm(obj: E): E = gson.fromJson(gson.toJson(obj), obj.javaClass)

    fun deleteAll() = objects.clear()
}
