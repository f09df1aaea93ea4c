/*
 * Records the progress of one ad display as flags that each move from false to true at most once
 * per show, and announces every change to the registered SGAd.Cycle listeners and as a text
 * message. Delegates are chained with connectNextDele: each holds its successor weakly and its
 * predecessor strongly, and events, rewards and messages climb from a delegate to its
 * predecessors. The last delegate of a chain grants the reward according to the RewardType given
 * to its show. show resets the flags and hands work to the Handle, and the setter methods are how
 * progress is reported back.
 */
package com.welrevio.core.executor.ad;

import com.welrevio.core.SGError;
import com.welrevio.core.executor.base.SGBaseExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

//广告代理类，通过此类可以使用广告回调
public final class SGAdDelegate {

    //回调的处理者
    private final Handle handle;
    //缓存所有需要执行的对象
    private final SGBaseExecutor<SGAd.Cycle> cycleExecutor = new SGBaseExecutor<>();
    //上一个广告代理
    private SGAdDelegate lastDele = null;
    //下一个广告代理
    private WeakReference<SGAdDelegate> nextDele = null;
    //激励类型
    private SGAdEnum.RewardType rewardType = SGAdEnum.RewardType.show;

    /**
     * True from show until setClosed or setFail; while it is true, another show is ignored and
     * isReady reports false.
     */
    private boolean isShowing = false;  //显示状态
    private boolean isShowed = false;   //是否显示过
    private boolean isClicked = false;  //是否被点击过
    private boolean isSkiped = false;   //是否被跳过
    private boolean isClosed = false;   //是否被关闭过
    private boolean isFail = false;     //是否执行出错
    private boolean isReward = false;   //是否获取激励
    /**
     * resetPlayStatus leaves this list as it is, so onError receives every error this delegate has
     * recorded across all of its shows.
     */
    private ArrayList<SGError> errStack = new ArrayList<>();    //异常描述

    //回调处理者，广告管理类需要实现此接口
    public interface Handle
    {
        //显示广告
        void show(SGAdDelegate dele,SGAdData data);

        //判断广告是否已经加载好。
        boolean isReady(SGAdDelegate dele);

        //关闭广告触发
        default void close(SGAdDelegate dele){ }
    }

    //初始化
    public SGAdDelegate(Handle handle)
    {
        this.handle = handle;
    }

    //获取该广告的激励类型
    public SGAdEnum.RewardType getRewardType()
    {
        return rewardType;
    }

    //注册一个生命周期执行对象
    public void registerCycle(SGAd.Cycle cycle)
    {
        // Registering the same listener twice has no effect; a listener whose priority() is not
        // above zero is kept but never called, because executeConcurrencyAll only runs items with
        // a positive priority.
        cycleExecutor.register(cycle);
    }

    //删除一个生命周期执行对象
    public void removeCycle(SGAd.Cycle cycle)
    {
        cycleExecutor.unRegister(cycle);
    }

    //显示广告
    public void show(SGAdEnum.RewardType rewardType,SGAdData data )
    {
        if(isShowing || handle==null) return;
        // Resetting also unlinks any successor, so a link made before this call is dropped.
        resetPlayStatus();
        isShowing = true;
        this.rewardType = rewardType;
        //执行广告显示处理
        try
        {
            // An exception from the handle is recorded through setFail, which also clears
            // isShowing so the delegate can be shown again.
            handle.show(this,data);
        }catch (Exception e)
        {
            setFail(true,new SGError(e.getMessage()));
        }
    }

    //判断广告是否已经加载好
    public boolean isReady()
    {
        if(isShowing) return false;
        return handle.isReady(this);
    }

    //关闭广告
    public void close()
    {
        if(!isShowing||handle==null) return;
        //执行广告关闭处理
        try {
            handle.close(this);
        }catch (Exception e){}
        SGAdDelegate delegate = getNextDele();
        if (delegate != null)
        {
            delegate.close();
        }
    }

    //重置广告状态
    private void resetPlayStatus()
    {
        isShowed = false;   //是否显示过
        isClicked = false;  //是否被点击过
        isSkiped = false;   //是否被跳过
        isClosed = false;   //是否被关闭过
        isFail = false;     //是否执行出错
        isReward = false;   //是否获取激励
        connectNextDele(null);      //清空广告链接信息
    }

    //上下级广告代理可以进行链接
    public void connectNextDele(SGAdDelegate nextDele)
    {
        // Any existing successor is detached on both sides before the new one is linked, and
        // passing null only detaches. Because the forward link is weak, a successor held nowhere
        // else can be collected, after which this delegate counts as the last one for rewards.
        SGAdDelegate delegate = getNextDele();
        if(delegate!=null)
        {
            delegate.lastDele = null;
            this.nextDele = null;
        }
        if(nextDele==null)
        {
            return;
        }
        this.nextDele = new WeakReference<>(nextDele);
        nextDele.lastDele = this;
    }

    //获取下一个广告代理
    private SGAdDelegate getNextDele()
    {
        if(nextDele==null) return null;
        return nextDele.get();
    }

    //是否正在显示广告
    public boolean isShowing()
    {
        return isShowing;
    }

    //是否已经显示过
    public boolean isShowed()
    {
        return isShowed;
    }

    //是否被点击过
    public boolean isClicked()
    {
        return isClicked;
    }

    //是否被跳过
    public boolean isSkiped()
    {
        return isSkiped;
    }

    //是否被关闭过
    public boolean isClosed()
    {
        return isClosed;
    }

    //是否出现异常
    public boolean isFail()
    {
        return isFail;
    }

    //是否获得激励
    public boolean isReward()
    {
        return isReward;
    }

    //设置显示状态
    public void setShowed(boolean showed,SGAdEnum.AdType adType)
    {
        if(isShowed==false&&showed==true)
        {
            isShowed = true;
            cycleExecutor.executeConcurrencyAll((dele -> dele.onShow(adType)));
            sendMessage("onShow:"+adType.toString(),false);
            // Each predecessor records the same event once, firing its own listeners and sending
            // its own message, which is why the message here uses sendToLast false: forwarding it
            // as well would deliver it twice up the chain.
            if(lastDele!=null) lastDele.setShowed(true,adType);
            //如果是显示激励，则当最后一个广告显示时发放激励
            if(this.getNextDele()==null && rewardType== SGAdEnum.RewardType.show) setReward(true);
        }
    }

    //设置点击状态
    public void setClicked(boolean clicked)
    {
        if(isClicked==false && clicked==true)
        {
            isClicked = true;
            cycleExecutor.executeConcurrencyAll((SGAd.Cycle::onClick));
            sendMessage("onClick:",false);
            if(lastDele!=null) lastDele.setClicked(true);
            //如果是点击激励，则当最后一个广告被点击时发放激励
            if(this.getNextDele()==null && rewardType== SGAdEnum.RewardType.click) setReward(true);
        }
    }

    //设置广告跳过状态
    public void setSkiped(boolean skip)
    {
        if(isSkiped == false && skip == true)
        {
            isSkiped = true;
            // Skipping calls no listener method; it is reported only as a message.
            sendMessage("onSkiped:",false);
            if(lastDele!=null) lastDele.setSkiped(true);
        }
    }

    //设置关闭状态
    public void setClosed(boolean closed)
    {
        if(isClosed==false&&closed==true)
        {
            isClosed = true;
            isShowing = false;
            //如果是关闭激励，则当最后一个广告未跳过且关闭时发放激励
            if(this.getNextDele()==null && rewardType== SGAdEnum.RewardType.closeNotSkip&&isSkiped==false) setReward(true);
            cycleExecutor.executeConcurrencyAll((SGAd.Cycle::onClose));
            sendMessage("onClose:",false);
            if(lastDele!=null) lastDele.setClosed(true);
        }
    }

    //设置失败状态
    public void setFail(boolean fail,SGError err)
    {
        if(isFail==false && fail==true)
        {
            isFail = true;
            isShowing = false;
            // The failure flag is not passed to predecessors; only the message travels up the
            // chain, because it is sent with sendToLast true.
            errStack.add(err);
            cycleExecutor.executeConcurrencyAll((dele -> dele.onError(errStack.toArray(new SGError[0]))));
            sendMessage("addError:"+err.toString(),true);
        }
    }

    //设置失败状态,批量设置状态
    public void setFail(boolean fail, SGError[] errors)
    {
        if(isFail==false && fail==true)
        {
            isFail = true;
            isShowing = false;
            errStack.addAll(Arrays.asList(errors));
            cycleExecutor.executeConcurrencyAll((dele -> dele.onError(errStack.toArray(new SGError[0]))));
        }
    }

    //设置激励发放状态
    private void setReward(boolean reward)
    {
        if(isReward==false && reward==true)
        {
            // With A linked to B and B shown with RewardType.show, B.setShowed finds no successor
            // and rewards B, and this call then rewards A; A's own rewardType plays no part.
            isReward = true;
            cycleExecutor.executeConcurrencyAll((dele -> dele.onReward()));
            sendMessage("onReward:",false);
            if(lastDele!=null)
            {
                lastDele.setReward(true);
            }
        }
    }

    //向所有广告回调发送消息
    public void sendMessage(String message){
        sendMessage(message,true);
    }

    //向所有广告回调发送消息
    public void sendMessage(String message,boolean sendToLast)
    {
        // With sendToLast true the message is repeated at every predecessor up to the head of the
        // chain.
        cycleExecutor.executeConcurrencyAll((dele -> dele.onMessage(message)));
        if(sendToLast&&lastDele!=null)
        {
            lastDele.sendMessage(message,sendToLast);
        }
    }
}
