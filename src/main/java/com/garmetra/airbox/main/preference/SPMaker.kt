/*
 * Singleton over the app's private SharedPreferences file, named after the package, that stores
 * each setting as a JSON string. init must run before getInstance, which throws otherwise. On
 * first read each getter writes a default and returns it; getFilterData also replaces lists that
 * are too short. Defaults are written through DataMaker.createNormal, setters write through
 * GsonHelper.create or store raw strings, and getters parse with GsonHelper.
 */
package com.garmetra.airbox.main.preference

import android.content.Context
import android.content.SharedPreferences
import com.garmetra.airbox.main.apmode.data.DataMaker
import com.garmetra.airbox.main.v2.utils.GsonHelper

class SPMaker private constructor(context: Context){

    companion object {
        /**
         * Volatile makes a newly assigned instance visible across threads. init is not
         * synchronized, and each call replaces the instance.
         */
        @Volatile
        private var instance:SPMaker? = null

        @JvmStatic
        fun getInstance():SPMaker{
            if (instance == null)
                throw  NullPointerException("Please call init before getInstance.")
            else
                return instance!!
        }

        fun init(context: Context){
            instance = SPMaker(context)
        }
    }

    /**
     * Only the SharedPreferences is kept; the context is not stored as a field.
     */
    private val sharedPreferences:SharedPreferences = context.getSharedPreferences(context.packageName,Context.MODE_PRIVATE)

    fun getSPConfirm(key:String):ConfirmData?{
        val spName = sharedPreferences.getString(key,null)
        var confirmData:ConfirmData? = null
        if(spName ==null)
        {
            // Push and recommendation default to 1, and every other key defaults to 0. For
            // example, ID_ADF_STATE starts at 0, so isAdf is false until setAdf(1).
            if(key == "ID_PUSH_ENABLE"||key == "ID_RECOMMENDATION_ENABLE")
                confirmData = ConfirmData(1)
            else
                confirmData = ConfirmData(0)
            // Persisting the default means later calls take the parse branch.
            applyData(key,confirmData)
        }
        else{
            confirmData = GsonHelper.parse<ConfirmData>(spName,ConfirmData::class.java)
        }
        return confirmData
    }

    fun getStandardData():StandardData?{
        val spName = sharedPreferences.getString("ID_CURRENT_PROTOCOL",null)
        var data:StandardData? = null
        if(spName==null)
        {
            // The protocol standard defaults to 1.
            data = StandardData(1)
            applyData("ID_CURRENT_PROTOCOL",data)
        }else{
            data = GsonHelper.parse<StandardData>(spName,StandardData::class.java)
        }
        return data
    }

    fun getPMUnitData():PMUnitData?{
        val spName = sharedPreferences.getString("ID_CURRENT_UNIT",null)
        var data:PMUnitData? = null
        if(spName==null){
            // The unit defaults to 0.
            data = PMUnitData(0)
            applyData("ID_CURRENT_UNIT",data)
        }else{
            data = GsonHelper.parse(spName,PMUnitData::class.java)
        }
        return data
    }

    fun getFilterData():FilterData{
        val spName = sharedPreferences.getString("ID_FILTER_LIST",null)
        var filterData:FilterData? = null
        var isNeedSet = false
        if(spName==null){
            isNeedSet = true
        }else{
            filterData = GsonHelper.parse<FilterData>(spName,FilterData::class.java)
            filterData?.run{
                // A list of five or fewer entries would make FilterCondition fail at index 5, so
                // it is replaced with the six defaults.
                if(getList()==null || getList()!!.size<=5)
                    isNeedSet = true
            }
        }
        if(isNeedSet){
            filterData = FilterData()
            applyData("ID_FILTER_LIST",filterData)
        }
        return filterData!!
    }

    fun setFilterData(filterData:FilterData){
        val editor =  sharedPreferences.edit()
        editor?.run{
            putString("ID_FILTER_LIST",GsonHelper.create(filterData))
            apply()
        }
    }

    /**
     * Strings are stored unchanged. The value given to setPush is read back by getSPConfirm as
     * ConfirmData JSON.
     */
    fun setPrivacy(str:String?){
        val editor =  sharedPreferences.edit()
        editor?.run{
            putString("ID_PRIVACY",str)
            apply()
        }
    }

    fun setPush(str:String?){
        val editor =  sharedPreferences.edit()
        editor?.run{
            putString("ID_PUSH_ENABLE",str)
            apply()
        }
    }

    fun setStandard(standard:Int){
        val editor = sharedPreferences.edit()
        editor?.run {
            putString("ID_CURRENT_PROTOCOL",GsonHelper.create(StandardData(standard)))
            apply()
        }
    }

    /**
     * getPMUnitData reads this string back as PMUnitData JSON.
     */
    fun setCurrentUnit(str:String?){
        val editor = sharedPreferences.edit()
        editor?.run{
            putString("ID_CURRENT_UNIT",str)
            apply()
        }
    }

    fun setAdf(state:Int){
        val editor = sharedPreferences.edit()
        editor?.run{
            putString("ID_ADF_STATE",GsonHelper.create(ConfirmData(state)))
            apply()
        }
    }

    fun isAdf():Boolean{
        // This is true only when the stored confirm value equals 1.
        return getSPConfirm("ID_ADF_STATE")!!.getNConfirm() == 1
    }

    /**
     * SharedPreferences apply writes asynchronously, but later reads through the same
     * SharedPreferences already see the new value.
     */
    private fun applyData(key: String, data: Any) {
        val normalStr = DataMaker.createNormal(data)
        val editor =  sharedPreferences.edit()
        editor?.run{
            putString(key,normalStr)?.apply()
        }
    }
}
